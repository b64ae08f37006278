/*
 * Shows nothing: a page with no content.
 */
package com.syrera.habar.base

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * A blank page.
 */
class EmptyFragment : Fragment() {

    /**
     * Builds a new empty FrameLayout each time, with no layout resource to inflate.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(inflater.context)

    companion object {
        fun newInstance() = EmptyFragment()
    }
}
