/*
 * Declares one presenter operation that checks whether the Friday postcard has been uploaded.
 */
package com.syrera.habar.settings.namaz

interface ISettingsNamazPresenter {
    fun checkIsFridayPostcardUploaded()
}
