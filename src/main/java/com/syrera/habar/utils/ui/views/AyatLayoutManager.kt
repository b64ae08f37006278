/*
 * Lays out a vertical list of verses with a change-sura item at each end: position 0 when the
 * adapter is not on the first sura, and the item at positionOfLastChangeSuraItem. The neighbour
 * just inside each of these is the pre-change item. On every scroll step refreshState recomputes
 * visibility flags from the visible positions and tells the adapter when a change item becomes
 * fully shown or stops being so. With those flags the manager slows scrolling into a change item
 * and freezes it once it is fully shown. AyatRecyclerView calls onUpMotionEvent,
 * scrollOutFromChangeSuraItems and onEndingScroll to switch the sura or to animate back off the
 * change item.
 */
package com.syrera.habar.utils.ui.views

import android.content.Context
import android.os.Handler
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSmoothScroller
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import com.syrera.habar.koran.mvp.view.AyatAdapter
import com.syrera.habar.koran.mvp.view.IAyatView

class AyatLayoutManager(private val context: Context, private val rvAdapter: AyatAdapter, private val view: IAyatView)
    : LinearLayoutManager(context) {
    companion object {
        val TAG = "#HABAR ${AyatLayoutManager::class.java.simpleName}"
        /**
         * While a change item is fully shown, smaller moves are dropped: dy = 5 becomes 0, but dy
         * = 6 passes.
         */
        val MIN_DY_FOR_RESET_CHANGE_SURA = 6
    }

    // variables
    var isShowedChangeSuraTop = false
    var isShowedChangeSuraBottom = false
    /**
     * The PreChange flags are also true when the neighbouring item is visible: position 1 at the
     * top, or the item just before the bottom change item.
     */
    var isShowedPreChangeSuraTop = false
    var isShowedPreChangeSuraBottom = false
    /**
     * The Completely variants need that neighbour to be fully on screen; AyatRecyclerView reads
     * them to pin its scroll offset.
     */
    var isCompletelyShowedPreChangeSuraTop = false
    var isCompletelyShowedPreChangeSuraBottom = false


    private val smoothScrollerStart = object : LinearSmoothScroller(context) {
        override fun getVerticalSnapPreference() = SNAP_TO_START
        // The result is milliseconds per pixel; at 480 dpi that is 100 / 480, about 0.21 ms per
        // pixel.
        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics) = 100f / displayMetrics.densityDpi
    }

    private val smoothScrollerEnd = object : LinearSmoothScroller(context) {
        override fun getVerticalSnapPreference() = SNAP_TO_END
        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics) = 100f / displayMetrics.densityDpi
    }

    private val fastSmoothScrollerEnd = object : LinearSmoothScroller(context) {
        override fun getVerticalSnapPreference() = SNAP_TO_END
        // 5 instead of 100 gives a twentieth of the time per pixel, so this end-snapping scroll
        // runs twenty times faster than the other two.
        override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics) = 5f / displayMetrics.densityDpi
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
        // The flags are refreshed first, so the damping below works from the current visible
        // range.
        refreshState()
        var newDy = dy
        // A fully shown change item holds still against tiny moves. Otherwise, moving further into
        // a partly shown change item runs at a third of the speed, so dy = 10 becomes 3 by integer
        // division.
        if (rvAdapter.isCompletelyShowedChangeSura && Math.abs(newDy) < MIN_DY_FOR_RESET_CHANGE_SURA) {
            newDy = 0
        } else if (isShowedChangeSuraBottom && newDy > 0 || isShowedChangeSuraTop && newDy < 0) {
            newDy /= 3
        }
        return super.scrollVerticallyBy(newDy, recycler, state)
    }

    /**
     * Called on finger up. A fully shown change item switches the sura through the view: the top
     * one goes to the previous sura, the bottom one to the next. Otherwise the list animates off
     * any partly shown change item.
     */
    fun onUpMotionEvent() {
        if (rvAdapter.isCompletelyShowedChangeSura) {
            if (isShowedChangeSuraTop)
                view.toPrevSura()
            if (isShowedChangeSuraBottom)
                view.toNextSura()
        } else {
            scrollOutFromChangeSuraItems()
        }
    }

    fun scrollOutFromChangeSuraItems() {
        if (isShowedChangeSuraTop) {
            Handler().postDelayed({
                // Position 1 is the first verse after the top change item; snapping it to the top
                // edge pushes the change item off screen.
                smoothScrollerStart.targetPosition = 1
                startSmoothScroll(smoothScrollerStart)
            }, 50L)
        }
        if (isShowedChangeSuraBottom) {
            Handler().postDelayed({
                // Targets the item just above the bottom change item and snaps it to the bottom
                // edge, so the change item leaves the screen.
                smoothScrollerEnd.targetPosition = rvAdapter.positionOfLastChangeSuraItem() - 1
                startSmoothScroll(smoothScrollerEnd)
            }, 50L)
        }
    }

    /**
     * Called when a fling stops near an end. It acts only if exactly one end's neighbour is
     * visible and that end's change item is not, and then pulls the list back onto that neighbour.
     * Only the bottom case waits 50 ms.
     */
    fun onEndingScroll() {
        if (isShowedPreChangeSuraTop && !isShowedChangeSuraTop && !isShowedPreChangeSuraBottom) {
            smoothScrollerStart.targetPosition = 1
            startSmoothScroll(smoothScrollerStart)
        } else if (isShowedPreChangeSuraBottom && !isShowedChangeSuraBottom && !isShowedPreChangeSuraTop) {
            Handler().postDelayed({
                smoothScrollerEnd.targetPosition = rvAdapter.positionOfLastChangeSuraItem() - 1
                startSmoothScroll(smoothScrollerEnd)
            }, 50L)
        }
    }

    fun scrollToPositionSnapEnd(position: Int) {
        // Uses the fast scroller, so even a distant position is reached quickly and its item rests
        // against the bottom edge.
        fastSmoothScrollerEnd.targetPosition = position
        startSmoothScroll(fastSmoothScrollerEnd)
    }

    fun smoothScrollToPosition(position: Int) {
        // Snaps the target item to the top edge at the slow speed.
        smoothScrollerStart.targetPosition = position
        startSmoothScroll(smoothScrollerStart)
    }

    private fun refreshState() {
        // setting flags
        val firstVisiblePosition = findFirstVisibleItemPosition()
        val lastVisiblePosition = findLastVisibleItemPosition()
        val firstCompletelyVisiblePosition = findFirstCompletelyVisibleItemPosition()
        val lastCompletelyVisiblePosition = findLastCompletelyVisibleItemPosition()

        // showed
        isShowedChangeSuraTop = firstVisiblePosition == 0 && !rvAdapter.isFirstSura()
        // The top change item counts only when the adapter is not on the first sura; the bottom
        // one is identified by position alone.
        isShowedChangeSuraBottom = lastVisiblePosition == rvAdapter.positionOfLastChangeSuraItem()

        isShowedPreChangeSuraTop = !rvAdapter.isFirstSura() && firstVisiblePosition <= 1
        // With >= here and <= 1 at the top, a pre flag stays true while either the neighbour or
        // the change item itself is visible.
        isShowedPreChangeSuraBottom = lastVisiblePosition >= rvAdapter.positionOfLastChangeSuraItem() - 1

        isCompletelyShowedPreChangeSuraTop = !rvAdapter.isFirstSura() && firstCompletelyVisiblePosition == 1
        isCompletelyShowedPreChangeSuraBottom = lastCompletelyVisiblePosition == rvAdapter.positionOfLastChangeSuraItem() - 1

        // completely showed (if changed refreshing adapter)
        val isLastCompletelyShowedChangeSura = rvAdapter.isCompletelyShowedChangeSura
        // Fully shown means the change item at a shown end is completely visible, for example the
        // top flag is set and firstCompletelyVisiblePosition is 0.
        rvAdapter.isCompletelyShowedChangeSura =
                isShowedChangeSuraTop && firstCompletelyVisiblePosition == 0
                        || isShowedChangeSuraBottom && lastCompletelyVisiblePosition == rvAdapter.positionOfLastChangeSuraItem()
        // The adapter is notified only when the value flips, not on every scroll step.
        if (isLastCompletelyShowedChangeSura xor rvAdapter.isCompletelyShowedChangeSura) {
            rvAdapter.onCompletelyVisibilityChanged()
        }
    }
}
