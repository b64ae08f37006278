/*
 * Holds one prayer's alert choices: alarm state, title, sound path and before-reminder offset,
 * mostly mutable and Serializable.
 */
package com.syrera.habar.utils.namaz

import java.io.Serializable

data class NamazSettings(
    val namaz: Namaz,
    var namazState: NamazState,
    var title: String,
    var notificationBeforeState: NamazNotificationBeforeState,
    var path: String? = null
) : Serializable
