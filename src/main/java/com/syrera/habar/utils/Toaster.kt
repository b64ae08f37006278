package com.syrera.habar.utils

import android.os.Handler
import android.os.Looper
import android.support.annotation.StringRes
import android.widget.Toast
import com.syrera.habar.HabarApp

/**
 * Toasts over the application context, shown on the main thread whichever thread asks.
 */
object Toaster {

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun shortToast(text: String?) = show(text, Toast.LENGTH_SHORT)

    @JvmStatic
    fun shortToast(@StringRes resId: Int) = show(HabarApp.getInstance().getString(resId), Toast.LENGTH_SHORT)

    @JvmStatic
    fun longToast(text: String?) = show(text, Toast.LENGTH_LONG)

    @JvmStatic
    fun longToast(@StringRes resId: Int) = show(HabarApp.getInstance().getString(resId), Toast.LENGTH_LONG)

    private fun show(text: String?, duration: Int) {
        val toast = Runnable { Toast.makeText(HabarApp.getInstance(), text ?: "", duration).show() }
        if (Looper.myLooper() == Looper.getMainLooper()) toast.run() else mainHandler.post(toast)
    }
}
