/*
 * Draws a circular progress indicator with a fixed cross mark in its middle: a filled disc, a
 * clockwise arc that starts at the top, and two diagonal lines. Colors and sizes can come from the
 * CircleProgressBase layout attributes, and these are copied into the three paints once, at
 * construction. When the view is resized, onSizeChanged works out the center, radii and cross end
 * points, which onDraw only reads. setProgress turns a 0..100 value into the arc's sweep angle and
 * either applies it at once or animates toward it, redrawing each time.
 */
package com.syrera.habar.chat

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.DecelerateInterpolator

import com.syrera.habar.R

import kotlin.math.min

class CircleProgressButton : View {
    // Paints
    private val backgroundPaint: Paint = Paint()
    private val progressLinePaint: Paint = Paint()
    private val crossLinePaint: Paint = Paint()
    // Colors
    private var backColor: Int = Color.parseColor("#FFF000")
    private var foregroundColor: Int = Color.parseColor("#00B25F")
    // Thickness
    private var progressLineThickness: Int = 20
    private var progressLineMargin: Int = 10
    private var crossLineThickness: Int = 20
    private var crossLineWidth: Int = 25
    // Other
    private var currentAngle: Float = 0f
    /**
     * Kept so that a later setProgress call can cancel an animation that is still running before
     * it starts its own.
     */
    private var animator: ValueAnimator? = null
    private var progressLineOval: RectF = RectF()
    private var centerX: Float = 0f
    private var centerY: Float = 0f
    private var mainCircleRadius: Float = 0f
    private var progressCircleRadius: Float = 0f
    private var actualWidth: Float = 0f
    private var actualHeight: Float = 0f
    private var progress: Int = 0
    private var leftTopCrossX: Float = 0f
    private var leftTopCrossY: Float = 0f
    private var rightBottomCrossX: Float = 0f
    private var rightBottomCrossY: Float = 0f
    private var rightTopCrossX: Float = 0f
    private var rightTopCrossY: Float = 0f
    private var leftBottomCrossX: Float = 0f
    private var leftBottomCrossY: Float = 0f

    /** Instantiates a new Circle progress button.
     * @param context the context
     */
    constructor(context: Context) : super(context)  {
        initPaints()
    }

    /** Instantiates a new Circle progress button.
     * @param context the context
     * @param attr the attr
     */
    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        // Attributes are read before initPaints so that the paints pick up the styled colors and
        // thicknesses; paints are not rebuilt if these fields change later.
        setParamsFromAttr(context, attr)

        initPaints()
    }

    /**
     * Set current progress value
     * @param value 0..100 - current progress value
     * @param useAnimation use progress-animation, from previous to new value
     */
    fun setProgress(value: Int, useAnimation: Boolean) {
        progress = when {
            value < 0 -> {
                0
            }
            value > 100 -> {
                100
            }
            else -> {
                value
            }
        }

        // Cancelling leaves currentAngle at the last animated frame, so the next animation starts
        // from where the arc is actually drawn rather than from the previous target.
        animator?.cancel()
        if (useAnimation) {
            // Animates from the current sweep to the new one over 100 ms; for example, going from
            // 25 to 50 animates 90f to 180f.
            val progressAnimator: ValueAnimator = ValueAnimator.ofFloat(currentAngle, getAngle(progress.toFloat()))
            progressAnimator.duration = 100
            progressAnimator.interpolator = DecelerateInterpolator() as TimeInterpolator

            progressAnimator.addUpdateListener(object : ValueAnimator.AnimatorUpdateListener {
                override fun onAnimationUpdate(animation: ValueAnimator) {
                    currentAngle = animation.animatedValue as Float
                    invalidate()
                }
            })
            animator = progressAnimator
            progressAnimator.start()
        } else {
            currentAngle = getAngle(progress.toFloat())
            invalidate()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // Uses the measured width and height minus padding, so the circle stays inside the padded
        // area.
        actualHeight = (height - paddingBottom - paddingTop).toFloat()
        actualWidth = (width - paddingLeft - paddingRight).toFloat()
        mainCircleRadius = min(actualWidth, actualHeight) * 0.5f
        // The stroke is centered on the radius, so half its thickness is subtracted; for a 100x100
        // view with the defaults, 50 - 10 - 10 gives 30, and the stroke's outer edge sits at 40,
        // leaving the 10 px margin.
        progressCircleRadius = mainCircleRadius - progressLineMargin - (progressLineThickness * 0.5f)

        centerX = paddingLeft + actualWidth * 0.5f
        centerY = paddingTop + actualHeight * 0.5f

        progressLineOval.set(centerX - progressCircleRadius, centerY - progressCircleRadius,
                centerX + progressCircleRadius, centerY + progressCircleRadius)

        // crossLineWidth is half of the cross's extent on each axis, so the default of 25 makes
        // each diagonal span 50 px horizontally and 50 px vertically around the center.
        leftTopCrossX = centerX - crossLineWidth
        leftTopCrossY = centerY - crossLineWidth

        rightBottomCrossX = centerX + crossLineWidth
        rightBottomCrossY = centerY + crossLineWidth

        rightTopCrossX = centerX + crossLineWidth
        rightTopCrossY = centerY - crossLineWidth

        leftBottomCrossX = centerX - crossLineWidth
        leftBottomCrossY = centerY + crossLineWidth
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        canvas?.drawCircle(centerX, centerY, mainCircleRadius, backgroundPaint)
        // An angle of 270 is the top of the oval in Android's clockwise-from-three-o'clock
        // convention, and a positive sweep runs clockwise from there.
        canvas?.drawArc(progressLineOval, 270f, currentAngle, false, progressLinePaint)
        canvas?.drawLine(leftTopCrossX, leftTopCrossY, rightBottomCrossX, rightBottomCrossY, crossLinePaint)
        canvas?.drawLine(rightTopCrossX, rightTopCrossY, leftBottomCrossX, leftBottomCrossY, crossLinePaint)
    }

    private fun setParamsFromAttr(context: Context, attrs: AttributeSet) {
        // Any attribute that is missing keeps the field's default, because that default is passed
        // as the fallback; the array is recycled in finally even if a read throws.
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.CircleProgressBase, 0, 0)

        try {
            backColor = array.getColor(R.styleable.CircleProgressBase_progressCenterColor, backColor)

            foregroundColor = array.getColor(R.styleable.CircleProgressBase_progressForegroundColor, foregroundColor)

            progressLineThickness = array.getDimensionPixelSize(R.styleable.CircleProgressBase_progressLineThickness, progressLineThickness)

            crossLineThickness = array.getDimensionPixelSize(R.styleable.CircleProgressBase_progressCrossThickness, crossLineThickness)

            crossLineWidth = array.getDimensionPixelSize(R.styleable.CircleProgressBase_progressCrossWidth, crossLineWidth)

            progressLineMargin = array.getDimensionPixelSize(R.styleable.CircleProgressBase_progressLineMargin, progressLineMargin)
        } finally {
            array.recycle()
        }
    }

    private fun initPaints() {
        // Init background paint
        backgroundPaint.isAntiAlias = true
        backgroundPaint.style = Paint.Style.FILL
        backgroundPaint.color = backColor

        // Init progress line paint
        progressLinePaint.isAntiAlias = true
        progressLinePaint.style = Paint.Style.STROKE
        progressLinePaint.strokeCap = Paint.Cap.ROUND
        progressLinePaint.strokeWidth = progressLineThickness.toFloat()
        progressLinePaint.color = foregroundColor

        // Init cross line paint
        crossLinePaint.isAntiAlias = true
        crossLinePaint.style = Paint.Style.STROKE
        crossLinePaint.strokeCap = Paint.Cap.ROUND
        crossLinePaint.strokeWidth = crossLineThickness.toFloat()
        crossLinePaint.color = foregroundColor
    }

    private fun getAngle(value: Float): Float {
        // Maps percent to degrees: for example, 25 becomes 360 * 0.25 = 90.
        return 360 * (value / 100)
    }
}
