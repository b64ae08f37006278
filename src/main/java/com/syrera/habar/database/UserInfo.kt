/*
 * Gson shape of QBUser.customData that UserHelper parses on save and rebuilds when converting
 * back.
 */
package com.syrera.habar.database

import com.google.gson.annotations.SerializedName

data class UserInfo(
        @SerializedName("avatar")
        val avatar: String?,
        @SerializedName("thumbnail")
        val thumbnail: String?,
        @SerializedName("lastUserUpdate")
        val lastUserUpdate: String
)
