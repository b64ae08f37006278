package com.syrera.habar.settings.data_restriction

/**
 * Closes the dialog a moment after a choice, so the newly checked button shows first.
 */
class DataRestrictionCheckedRunnable(private val listener: DataRestrictionCheckedChangeListener) : Runnable {
    override fun run() {
        if (listener.dialog.isShowing) listener.dialog.dismiss()
    }
}
