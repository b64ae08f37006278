/*
 * Shared-location payload with latitude and longitude, an optional signature and a url declared
 * non-null, tagged as LOCATION.
 */
package com.syrera.habar.base.models

import com.google.gson.annotations.SerializedName

open class LocationMessage(
        @SerializedName("latitude")
        val latitude: Double,
        @SerializedName("longitude")
        val longitude: Double,
        @SerializedName("signature")
        val signature: String?,
        @SerializedName("url")
        val url: String
) : ChatMessageType(MessageType.LOCATION)
