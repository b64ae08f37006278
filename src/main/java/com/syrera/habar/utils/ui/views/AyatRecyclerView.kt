/*
 * A RecyclerView that works only with AyatLayoutManager, since every hook casts layoutManager to
 * it. It forwards finger-up and idle events to that manager. Each constructor registers the inner
 * scroll listener. During a fling that listener stops the list when it heads into a pre-change
 * item and asks the manager to scroll back. isScrollingToPosition keeps the listener from firing
 * again until the scroll state leaves SETTLING. The reported scroll offset is pinned to an end
 * while a pre-change neighbour is fully shown.
 */
package com.syrera.habar.utils.ui.views

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.MotionEvent

class AyatRecyclerView : RecyclerView {
    companion object {
        val TAG = "#HABAR ${AyatRecyclerView::class.java.simpleName}"
    }

    /**
     * Mirrors whether the last reported scroll state was SETTLING.
     */
    private var isSettling = false
    /**
     * Set when the listener starts a corrective scroll and cleared on any state other than
     * SETTLING.
     */
    var isScrollingToPosition = false

    constructor(context: Context) : super(context) {
        addOnScrollListener(AyatOnScrollListener())
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        addOnScrollListener(AyatOnScrollListener())
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(context, attributeSet, defStyle) {
        addOnScrollListener(AyatOnScrollListener())
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // The layout manager is told first, and the event still goes on to RecyclerView.
        if (e.action == MotionEvent.ACTION_UP) {
            (layoutManager as AyatLayoutManager).onUpMotionEvent()
        }
        return super.onTouchEvent(e)
    }

    override fun computeVerticalScrollOffset(): Int {
        // Reports 0 or the full range while a pre-change neighbour is fully shown, so the
        // scrollbar sits at the top or bottom.
        return if ((layoutManager as AyatLayoutManager).isCompletelyShowedPreChangeSuraTop) {
            0
        } else if ((layoutManager as AyatLayoutManager).isCompletelyShowedPreChangeSuraBottom) {
            computeVerticalScrollRange()
        } else {
            super.computeVerticalScrollOffset()
        }
    }

    override fun onScrollStateChanged(state: Int) {
        isSettling = state == SCROLL_STATE_SETTLING
        // On idle, any partly shown change item is scrolled away.
        if (state == SCROLL_STATE_IDLE)
            (layoutManager as AyatLayoutManager).scrollOutFromChangeSuraItems()

        if (!isSettling)
            isScrollingToPosition = false
        super.onScrollStateChanged(state)
    }


    inner class AyatOnScrollListener : OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (isSettling && !isScrollingToPosition) {
                val isShowedPreChangeSuraTop = (layoutManager as AyatLayoutManager).isShowedPreChangeSuraTop
                val isShowedPreChangeSuraBottom = (layoutManager as AyatLayoutManager).isShowedPreChangeSuraBottom
                // flinging up into the top change-sura area or down into the bottom one
                if (dy < 0 && isShowedPreChangeSuraTop || dy > 0 && isShowedPreChangeSuraBottom) {
                    stopScroll() // Stop scrolling before onScrollStateChanged(IDLE)
                    (layoutManager as AyatLayoutManager).onEndingScroll()
                    // Set after stopScroll, whose IDLE state cleared the flag. It then holds
                    // through the corrective smooth scroll, so further onScrolled calls do not
                    // trigger again.
                    isScrollingToPosition = true
                }
            }
        }
    }
}
