/*
 * Holds one user's location for display; icon() returns the stored icon only when URLUtil accepts
 * it as a URL, and null otherwise.
 */
package com.syrera.habar.location.user

import android.webkit.URLUtil

data class UsersLocationViewModel(
        val name: String,
        private val icon: String?,
        val latitude: Double,
        val longitude: Double,
        val date: String,
        val place: String?,
        val color: Int
) {
    fun icon(): String? = if (URLUtil.isValidUrl(icon)) icon else null
}
