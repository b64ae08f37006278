/*
 * Holds a coordinate pair; the JSON key "long" fills longitude and "lat" fills latitude.
 */
package com.syrera.habar.rest.models

import com.google.gson.annotations.SerializedName

data class LatLngGeo(
        @SerializedName("lat") val latitude: Double,
        @SerializedName("long") val longitude: Double
)
