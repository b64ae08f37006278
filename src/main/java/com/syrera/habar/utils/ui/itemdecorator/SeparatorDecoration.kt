/*
 * getItemOffsets reserves a gap of strokeWidth pixels under each item except the last. onDraw then
 * strokes a line through the middle of that gap, so the line never overlaps an item.
 */
package com.syrera.habar.utils.ui.itemdecorator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.support.annotation.ColorInt
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.View

/**
 * A line of the given colour and height (in dp) below every item but the last.
 */
class SeparatorDecoration(context: Context, @ColorInt color: Int, heightDp: Float) : RecyclerView.ItemDecoration() {

    private val paint = Paint().apply {
        this.color = color
        // Converts dp to pixels: 1dp at density 2 gives 2px.
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp, context.resources.displayMetrics)
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // The last item (itemCount - 1) gets no gap. A view with NO_POSITION, such as one being
        // removed, gets none either.
        if (position != RecyclerView.NO_POSITION && position < state.itemCount - 1) {
            // Truncated to whole pixels, so 1.5px leaves a 1px gap.
            outRect.set(0, 0, 0, paint.strokeWidth.toInt())
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // A stroke is centred on its y, so moving half the width below the item's bottom fills the
        // gap exactly.
        val offset = paint.strokeWidth / 2
        for (i in 0 until parent.childCount) {
            val view = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(view)
            if (position != RecyclerView.NO_POSITION && position < state.itemCount - 1) {
                val y = view.bottom + offset
                c.drawLine(view.left.toFloat(), y, view.right.toFloat(), y, paint)
            }
        }
    }
}
