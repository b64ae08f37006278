package com.syrera.habar.rest.models

import com.google.gson.annotations.SerializedName
import java.util.Date

/** Allows (or stops allowing) a user to see my position until the given time. */
data class ObserveUserGeo(
        @SerializedName("qb_user_id") val qbUserId: Int,
        val allow: Boolean,
        val until: Date
)
