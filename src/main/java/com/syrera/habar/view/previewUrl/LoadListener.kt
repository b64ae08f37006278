/*
 * Callback telling a caller whether a URL preview loaded successfully.
 */
package com.syrera.habar.view.previewUrl

interface LoadListener {
    fun successful()
    fun notSuccessfull()
}
