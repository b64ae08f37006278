package com.syrera.habar.rest.models

import com.google.gson.annotations.SerializedName

/**
 * The backend's user: its own login and password, and the chat (QuickBlox) account made for it.
 */
data class HabarUser(
        val id: Int,
        val login: String,
        val password: String,
        @SerializedName("qb_login") val qbLogin: String,
        @SerializedName("qb_password") val qbPassword: String
)
