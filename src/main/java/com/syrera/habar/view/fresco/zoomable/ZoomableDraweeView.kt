/*
 * Pinches scale the shared transform matrix about the pinch focus, and drags translate it. onDraw
 * applies the matrix before Drawee draws, so only the picture moves, not the view's bounds. scale
 * follows the zoom so both detectors agree on when the image is at rest.
 */
package com.syrera.habar.view.fresco.zoomable

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import com.facebook.drawee.generic.GenericDraweeHierarchy
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.drawee.view.DraweeView

/**
 * A Drawee view whose image is zoomed by pinching (up to MAX_SCALE), moved by dragging while
 * zoomed, and reset by a double tap.
 */
class ZoomableDraweeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        DraweeView<GenericDraweeHierarchy>(context, attrs) {

    private val transform = Matrix()
    private var scale = 1f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Clamps the new zoom into 1..MAX_SCALE and turns it into the step to apply. At scale
            // 4, a factor of 1.5 would give 6, clamped to 5, so the step is 1.25.
            val factor = Math.max(1f, Math.min(MAX_SCALE, scale * detector.scaleFactor)) / scale
            scale *= factor
            transform.postScale(factor, factor, detector.focusX, detector.focusY)
            // Back at 1, the reset drops any pan left over, so the image returns to its place.
            if (scale == 1f) transform.reset()
            invalidate()
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // At rest, dragging does nothing and is not consumed.
            if (scale == 1f) return false
            // The distances are the old position minus the new one, so they are negated to follow
            // the finger.
            transform.postTranslate(-distanceX, -distanceY)
            invalidate()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            scale = 1f
            transform.reset()
            invalidate()
            return true
        }
    })

    init {
        hierarchy = GenericDraweeHierarchyBuilder(resources).build()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Both detectors see every event, so a pinch and a drag can run in the same gesture.
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        // The controller still gets the touch, for tap-to-retry.
        super.onTouchEvent(event)
        // Returning true keeps the rest of the gesture coming to this view.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        // Saving and restoring keeps the zoom out of anything drawn after this view.
        val saved = canvas.save()
        canvas.concat(transform)
        super.onDraw(canvas)
        canvas.restoreToCount(saved)
    }

    companion object {
        private const val MAX_SCALE = 5f
    }
}
