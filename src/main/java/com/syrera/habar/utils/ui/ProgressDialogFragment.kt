/*
 * show() adds the dialog under a fixed tag, and hide() finds it by that tag. A second show() while
 * one is present does nothing, so the first message stays.
 */
package com.syrera.habar.utils.ui

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import com.syrera.habar.R

/**
 * A blocking "please wait" dialog; one at a time per fragment manager.
 */
class ProgressDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The back key and outside touches can't close it; only hide() does.
        isCancelable = false
        return ProgressDialog(activity).apply {
            // Without arguments the default message is used.
            setMessage(getString(arguments?.getInt(ARG_MESSAGE) ?: R.string.PleaseWait))
            isIndeterminate = true
        }
    }

    companion object {
        private const val TAG = "ProgressDialogFragment"
        private const val ARG_MESSAGE = "message"

        @JvmStatic
        @JvmOverloads
        fun show(fm: FragmentManager, @StringRes messageId: Int = R.string.PleaseWait) {
            if (fm.findFragmentByTag(TAG) != null) return
            val fragment = ProgressDialogFragment().apply { arguments = Bundle().apply { putInt(ARG_MESSAGE, messageId) } }
            // Committing at once lets an immediate hide() or repeated show() find the tag.
            // Allowing state loss lets this run after the activity saved its state.
            fm.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss()
        }

        @JvmStatic
        fun hide(fm: FragmentManager) {
            (fm.findFragmentByTag(TAG) as? DialogFragment)?.dismissAllowingStateLoss()
        }
    }
}
