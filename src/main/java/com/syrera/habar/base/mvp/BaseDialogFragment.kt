/*
 * Forwards dialog fragment lifecycle events to an MvpDelegate: it attaches in onStart, detaches in
 * onDestroyView, and is destroyed only when the dialog is really being discarded.
 */
package com.syrera.habar.base.mvp

import android.os.Bundle
import android.support.v4.app.DialogFragment
import com.arellomobile.mvp.MvpDelegate

open class BaseDialogFragment : DialogFragment() {

    /**
     * Created lazily on first access, which happens in onCreate.
     */
    private val mvpDelegate: MvpDelegate<BaseDialogFragment> by lazy {
        MvpDelegate(this)
    }

    // <editor-fold desc="Life Cycle">
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mvpDelegate.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
        mvpDelegate.onAttach()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mvpDelegate.onDetach()
    }

    override fun onDestroy() {
        super.onDestroy()

        // Climbs the parent chain and stops at the first ancestor with isRemoving set; if neither
        // this fragment, an ancestor nor a finishing activity explains the destroy, the delegate's
        // onDestroy is skipped.
        var parent = parentFragment
        var isParentRemoving = false

        while (!isParentRemoving && parent != null) {
            isParentRemoving = parent.isRemoving
            parent = parent.parentFragment
        }

        if (isRemoving || isParentRemoving || (activity != null && activity!!.isFinishing)) {
            mvpDelegate.onDestroy()
            return
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mvpDelegate.onSaveInstanceState(outState)
    }
    // </editor-fold>
}
