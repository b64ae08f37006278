/*
 * Activity helpers for setting up a MaterialDialog and hiding the soft keyboard.
 */
package com.syrera.habar.utils.extensions

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.afollestad.materialdialogs.MaterialDialog

/**
 * Returns whatever builder the block returns, so the caller still has to build or show the dialog.
 */
fun Activity.materialDialog(setupBlock: MaterialDialog.Builder.() -> MaterialDialog.Builder) = setupBlock(MaterialDialog.Builder(this))


fun Activity.hideKeyboard() {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
            .hideSoftInputFromWindow((currentFocus ?: View(this)).windowToken, 0)
}
