/*
 * An empty fragment with only a log tag in its companion.
 */
package com.syrera.habar.lent.main.view

import android.support.v4.app.Fragment

class LentMockFragment: Fragment() {

    companion object {
        val TAG = "#HABAR ${LentMockFragment::class.java.simpleName}"
    }
}
