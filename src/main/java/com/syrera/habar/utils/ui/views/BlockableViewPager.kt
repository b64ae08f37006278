/*
 * A ViewPager whose swiping can be switched off. block() makes both touch handlers return false,
 * so the pager neither intercepts nor consumes touches; unBlock() restores normal ViewPager
 * handling. Paging starts enabled.
 */
package com.syrera.habar.utils.ui.views

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent

class BlockableViewPager : ViewPager {
    companion object {}

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    private var isPagingEnabled: Boolean = true

    fun block() {
        isPagingEnabled = false
    }

    fun unBlock() {
        isPagingEnabled = true
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (isPagingEnabled) {
            super.onTouchEvent(event)
        } else false
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (isPagingEnabled) {
            super.onInterceptTouchEvent(event)
        } else false
    }
}
