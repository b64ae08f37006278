/*
 * Never consumes touch events, so the view handles them as usual.
 */
package com.syrera.habar.chat

import android.view.MotionEvent
import android.view.View

internal object ChatNoOpTouchListener : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean = false
}
