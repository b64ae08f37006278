/*
 * Navigation and account actions that the settings main page reports to its host activity.
 */
package com.syrera.habar.settings

interface SettingsMainListener {
    fun onNotificationsClick()
    fun onChatSettingsClick()
    fun onNamazSettingsClick()
    fun onKoranSettingsClick()
    fun onKeyboardSettingsClick()
    fun onDataRestrictionClick()
    fun onSignOffClick()
    fun onAvatarClick()
    fun onLocationSettingsClick()
}
