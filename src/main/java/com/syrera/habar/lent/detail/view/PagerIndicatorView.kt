/*
 * Draws one circle per adapter item of the attached RecyclerView, filling the circle for the
 * current item and outlining the rest. attachTo hooks a scroll listener that redraws while the
 * list moves and a data observer that remeasures and redraws when the data changes. onMeasure
 * sizes the view from the item count, and onDraw centres the row horizontally. The adapter is read
 * once in attachTo, so the RecyclerView needs its adapter set before attachTo is called.
 */
package com.syrera.habar.lent.detail.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.View

/**
 * One dot per page of the attached horizontal RecyclerView; the page in view is filled.
 */
class PagerIndicatorView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    /**
     * The radius is 3dp in pixels; at density 2 that is 6px, giving a 24px gap between dot
     * centres.
     */
    private val radius = 3 * resources.displayMetrics.density
    private val gap = 4 * radius
    /**
     * The stroke width only shows on outlined dots, at half the radius.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.GRAY; strokeWidth = radius / 2 }
    private var recyclerView: RecyclerView? = null
    private var adapter: RecyclerView.Adapter<*>? = null

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) = invalidate()
    }
    /**
     * Only onChanged is overridden, so only a full data-set change triggers this relayout.
     */
    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onChanged() { requestLayout(); invalidate() }
    }

    fun attachTo(recyclerView: RecyclerView) {
        // Detaching from the previous list and adapter first means a second attachTo leaves no old
        // listener calling back into this view.
        this.recyclerView?.removeOnScrollListener(scrollListener)
        adapter?.unregisterAdapterDataObserver(dataObserver)
        this.recyclerView = recyclerView
        adapter = recyclerView.adapter
        recyclerView.addOnScrollListener(scrollListener)
        adapter?.registerAdapterDataObserver(dataObserver)
        requestLayout()
        invalidate()
    }

    private fun pageCount() = adapter?.itemCount ?: 0

    private fun currentPage(): Int {
        // Without a LinearLayoutManager, the first dot is shown as current.
        val lm = recyclerView?.layoutManager as? LinearLayoutManager ?: return 0
        val complete = lm.findFirstCompletelyVisibleItemPosition()
        // Mid-swipe no item may be fully visible, so the first partly visible one counts; an empty
        // list gives -1, which is clamped to 0.
        return if (complete >= 0) complete else maxOf(lm.findFirstVisibleItemPosition(), 0)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Each dot takes one gap of width, so 5 pages with a 24px gap need 120px plus padding; the
        // height is one gap.
        val width = (pageCount() * gap).toInt() + paddingLeft + paddingRight
        val height = gap.toInt() + paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val count = pageCount()
        val current = currentPage()
        // Centres the row and returns the first dot's centre: width 200, 5 dots, gap 24 gives (200
        // - 120) / 2 + 12 = 52, then dots at 52, 76, 100, 124 and 148.
        val startX = (width - count * gap) / 2 + gap / 2
        val cy = height / 2f
        for (i in 0 until count) {
            paint.style = if (i == current) Paint.Style.FILL else Paint.Style.STROKE
            canvas.drawCircle(startX + i * gap, cy, radius, paint)
        }
    }
}
