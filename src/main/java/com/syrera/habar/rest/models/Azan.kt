/*
 * Holds a name with a full and a short link, both mapped from JSON; the key href_short fills
 * hrefShort.
 */
package com.syrera.habar.rest.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Azan(
        @SerializedName("href") val href: String,
        @SerializedName("name") val name: String,
        @SerializedName("href_short") val hrefShort: String
) : Serializable
