/*
 * Location-permission payload; allow and endTime are read through the @JsonAdapter classes named
 * on them, which Gson applies from the annotations.
 */
package com.syrera.habar.base.models

import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.syrera.habar.rest.models.LocationRightDateTypeAdapter
import com.syrera.habar.rest.models.LocationRightTypeTypeAdapter

import java.util.Date

open class LocationRightMessage(
        @JsonAdapter(LocationRightTypeTypeAdapter::class)
        @SerializedName("allow")
        val allow: LocationRightType,
        @SerializedName("answered")
        var answered: Boolean = false,
        @JsonAdapter(LocationRightDateTypeAdapter::class)
        @SerializedName("end_time")
        val endTime: Date?
) : ChatMessageType(MessageType.LOCATION_RIGHT)
