/*
 * Declares view callbacks to set up the Friday job with a file, remove it, or report no
 * connection.
 */
package com.syrera.habar.settings.namaz

import java.io.File

interface ISettingsNamazView {
    fun initFridayJob(file: File)
    fun removeFridayJob()
    fun noConnectionError()
}
