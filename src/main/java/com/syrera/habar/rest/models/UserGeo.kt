/*
 * Gson model of one user's last known position, keyed by qb_user_id. The "updated" timestamp is
 * parsed by UserGeoDateTypeAdapter into a nullable Date.
 */
package com.syrera.habar.rest.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.util.Date

data class UserGeo(
        @SerializedName("qb_user_id") val qbUserId: Int,
        @SerializedName("lat") val latitude: Double, // -> lat
        @SerializedName("long") val longitude: Double, // -> long
        @SerializedName("updated") @JsonAdapter(UserGeoDateTypeAdapter::class) val lastUpdatedDate: Date?
)
