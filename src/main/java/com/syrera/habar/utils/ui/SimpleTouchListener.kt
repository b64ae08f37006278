/*
 * A RecyclerView item-touch listener that never intercepts and ignores every event, so subclasses
 * override only the callbacks they need.
 */
package com.syrera.habar.utils.ui

import android.support.v7.widget.RecyclerView
import android.view.MotionEvent

open class SimpleTouchListener : RecyclerView.OnItemTouchListener {
    override fun onInterceptTouchEvent(p0: RecyclerView, p1: MotionEvent) = false
    override fun onRequestDisallowInterceptTouchEvent(p0: Boolean) {}
    override fun onTouchEvent(p0: RecyclerView, p1: MotionEvent) {}
}
