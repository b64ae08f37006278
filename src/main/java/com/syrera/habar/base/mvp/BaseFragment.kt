/*
 * Gives fragments helpers that build, but do not show, a Snackbar on a given view, by default the
 * activity's content view; the error variant recolors it with a red background and white text, and
 * callers must call show() on the result.
 */
package com.syrera.habar.base.mvp

import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.TextView
import com.arellomobile.mvp.MvpAppCompatFragment
import com.syrera.habar.R

abstract class BaseFragment : MvpAppCompatFragment() {

    // <editor-fold desc="Snackbar">
    protected fun snackbar(view: View? = activity?.findViewById(android.R.id.content), message: String,
                           length: Int = Snackbar.LENGTH_SHORT, action: (() -> Unit)? = null,
                           actionText: String? = null): Snackbar? {
        // Returns null when no view is available, as when the fragment has no activity; the action
        // button is added only when both action and actionText are given.
        return view?.run {
            val snackbarLocal = Snackbar.make(this, message, length)
            if (action != null && actionText != null) {
                snackbarLocal.setAction(actionText) { action() }
            }
            snackbarLocal
        }
    }

    protected fun errorSnackbar(view: View? = activity?.findViewById(android.R.id.content), message: String,
                                length: Int = Snackbar.LENGTH_SHORT, action: (() -> Unit)? = null,
                                actionText: String? = null): Snackbar? {
        // The activity is needed for the color lookups, so this returns null without one, even if
        // a view was passed.
        val activity = activity ?: return null
        return snackbar(view, message, length, action, actionText)?.apply {
            this.view?.run {
                setBackgroundColor(ContextCompat.getColor(activity, R.color.red))
                findViewById<TextView>(R.id.snackbar_text)
                        .setTextColor(ContextCompat.getColor(activity, R.color.white))
            }
        }
    }
    // </editor-fold>
}
