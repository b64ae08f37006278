/*
 * Holds a user's filter entry with mutable visibility and color; icon() returns the stored icon
 * only when URLUtil accepts it as a valid URL, else null.
 */
package com.syrera.habar.location.user_filter

import android.webkit.URLUtil

import com.syrera.habar.database.UserModel

data class UserFilterViewModel(
        val name: String,
        private val icon: String?,
        var isVisible: Boolean,
        var color: Int,
        val place: String?,
        val user: UserModel
) {
    fun icon(): String? {
        return if (URLUtil.isValidUrl(icon)) {
            icon
        } else {
            null
        }
    }
}
