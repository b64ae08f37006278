/*
 * Draws a circular progress ring made of a filled disc, a full background ring and a clockwise arc
 * from the top whose sweep follows progress. The constructor reads colors and sizes from XML
 * before initPaints copies them into the paints. onSizeChanged derives the center, radius and arc
 * bounds that onDraw uses. The progress setter turns a clamped percentage into a sweep angle and
 * requests a redraw.
 */
package com.syrera.habar.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.syrera.habar.R

abstract class CircleProgressBase : View {

    private var actualHeight: Float = 0f
    private var actualWidth: Float = 0f
    protected var centerX: Float = 0f
    protected var centerY: Float = 0f
    /**
     * Sweep of the progress arc in degrees, from 0 to 360, kept in step with progress by its
     * setter.
     */
    private var currentAngle: Float = 0f

    private var mainCircleRadius: Float = 0f
    protected var progressCircleRadius: Float = 0f

    private val backgroundLinePaint: Paint = Paint()
    private val progressLinePaint: Paint = Paint()
    protected val bgPaint: Paint = Paint()

    //COLORS
    protected var backColor: Int = Color.parseColor("#00000000")
    /**
     * These colors and sizes reach the paints only through initPaints, which runs only from the
     * constructors, so later changes to the fields leave the paints unchanged.
     */
    protected var backLineColor: Int = Color.parseColor("#FFF000")
    protected var foregroundColor: Int = Color.parseColor("#00B25F")
    protected var foregroundLineColor: Int = Color.parseColor("#00B25F")
    protected var progressLineThickness: Int = 20
    private var progressLineMargin: Int = 10
    private var progressLineOval: RectF = RectF()

    /**
     * Clamped to 0..100, so -5 becomes 0 and 150 becomes 100; each set recomputes the sweep angle
     * and invalidates the view so the arc redraws.
     */
    var progress: Int = 0
        set(value) {
            var safeValue = value
            if (safeValue < 0)
                safeValue = 0
            else if (value > 100)
                safeValue = 100
            field = safeValue
            currentAngle = getAngle(progress.toFloat())
            invalidate()
        }

    constructor(context: Context) : super(context) {
        initPaints()
    }

    /**
     * Attributes are read before initPaints so the paints take the XML values instead of the
     * defaults.
     */
    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        setParamsFromAttr(context, attr)
        initPaints()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        actualHeight = (height - paddingBottom - paddingTop).toFloat()
        actualWidth = (width - paddingLeft - paddingRight).toFloat()
        // The radius fits the smaller side, then is inset by the margin and half the stroke so the
        // line stays inside; for a 200x100 view with no padding, margin 10 and thickness 20, the
        // main radius is 50, the arc radius 30 and the center (100, 50), so the stroke spans
        // radius 20 to 40.
        mainCircleRadius = (if (actualWidth < actualHeight) actualWidth else actualHeight) * 0.5F
        progressCircleRadius = mainCircleRadius - progressLineMargin - progressLineThickness * 0.5F
        centerX = paddingLeft + actualWidth * 0.5F
        centerY = paddingTop + actualHeight * 0.5F
        progressLineOval.set(centerX - progressCircleRadius,
                centerY - progressCircleRadius,
                centerX + progressCircleRadius,
                centerY + progressCircleRadius)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.drawCircle(centerX, centerY, progressCircleRadius, bgPaint)
        canvas?.drawArc(progressLineOval, 0F, 360F, false, backgroundLinePaint)
        // Android angles run clockwise from three o'clock, so 270 starts at twelve o'clock, and
        // progress 25 sweeps 90 degrees.
        canvas?.drawArc(progressLineOval, 270F, currentAngle, false, progressLinePaint)
    }

    private fun setParamsFromAttr(context: Context, attrs: AttributeSet) {
        val attrBlock = context.theme.obtainStyledAttributes(attrs, R.styleable.CircleProgressBase, 0, 0)

        try {
            backColor = attrBlock.getColor(4, backColor)
            backLineColor = attrBlock.getColor(5, backLineColor)
            foregroundLineColor = attrBlock.getColor(7, foregroundLineColor)
            foregroundColor = attrBlock.getColor(6, foregroundLineColor)
            progressLineThickness = attrBlock.getDimensionPixelSize(1, progressLineThickness)
            progressLineMargin = attrBlock.getDimensionPixelSize(0, progressLineMargin)
        } finally {
            // Recycled in finally so the typed array is released even if a read throws.
            attrBlock.recycle()
        }
    }

    private fun initPaints() {
        bgPaint.style = Paint.Style.FILL
        bgPaint.color = backColor

        backgroundLinePaint.isAntiAlias = true
        backgroundLinePaint.color = backLineColor
        backgroundLinePaint.style = Paint.Style.STROKE
        backgroundLinePaint.strokeCap = Paint.Cap.ROUND
        backgroundLinePaint.strokeWidth = progressLineThickness.toFloat()

        progressLinePaint.isAntiAlias = true
        progressLinePaint.style = Paint.Style.STROKE
        progressLinePaint.strokeCap = Paint.Cap.ROUND
        progressLinePaint.strokeWidth = progressLineThickness.toFloat()
        progressLinePaint.color = foregroundLineColor
    }

    private fun getAngle(value: Float) : Float {
        // Maps a percentage to degrees, so 50 gives 180.
        return 360 * (value / 100)
    }

}
