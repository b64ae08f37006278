/*
 * Activity helpers: materialDialog makes a MaterialDialog.Builder on this activity and returns
 * whatever the setup block returns, so the caller still shows it, while the keyboard helpers ask
 * InputMethodManager to hide or show the soft keyboard.
 */
@file:JvmName("ActivityExtensionsKt")

package com.syrera.habar.extensions

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

import com.afollestad.materialdialogs.MaterialDialog

fun Activity.materialDialog(setupBlock: MaterialDialog.Builder.() -> MaterialDialog.Builder): MaterialDialog.Builder {
    return MaterialDialog.Builder(this).setupBlock()
}

fun Activity.hideKeyboard() {
    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.hideSoftInputFromWindow((currentFocus ?: View(this)).windowToken, 0)
}

fun Activity.showKeyboard() {
    val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    manager.showSoftInput(currentFocus, 0)
}
