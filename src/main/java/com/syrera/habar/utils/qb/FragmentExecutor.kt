package com.syrera.habar.utils.qb

import android.support.annotation.IdRes
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager

object FragmentExecutor {

    /** Shows the fragment in the container in place of the one there, also after onSaveInstanceState. */
    fun addFragment(fragmentManager: FragmentManager, @IdRes containerId: Int, fragment: Fragment, tag: String) {
        fragmentManager.beginTransaction()
                .replace(containerId, fragment, tag)
                .commitAllowingStateLoss()
    }
}
