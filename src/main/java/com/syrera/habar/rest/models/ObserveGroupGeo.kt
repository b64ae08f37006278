package com.syrera.habar.rest.models

import com.google.gson.annotations.SerializedName
import java.util.Date

/** Allows (or stops allowing) the members of a group chat to see my position until the given time. */
data class ObserveGroupGeo(
        @SerializedName("qb_chat") val chatId: String,
        val allow: Boolean,
        val until: Date
)
