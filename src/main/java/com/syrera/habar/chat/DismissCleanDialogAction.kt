/*
 * An Rx error action that dismisses the given dialog when the stream fails, ignoring the
 * throwable.
 */
package com.syrera.habar.chat

import com.afollestad.materialdialogs.MaterialDialog

import rx.functions.Action1

internal class DismissCleanDialogAction(private val cleanDialog: MaterialDialog) : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        cleanDialog.dismiss()
    }
}
