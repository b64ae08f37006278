package com.syrera.habar.utils

import android.support.annotation.StringRes
import android.support.design.widget.Snackbar
import android.view.View

object ErrorUtils {

    @JvmStatic
    fun showSnackbar(view: View, @StringRes resId: Int): Snackbar =
            Snackbar.make(view, resId, Snackbar.LENGTH_LONG).apply { show() }
}
