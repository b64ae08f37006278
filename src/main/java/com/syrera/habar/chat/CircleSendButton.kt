/*
 * Draws a round button showing an upward arrow: a filled disc with a vertical stroke and two
 * slanted wings that meet at the stroke's top. The line thickness comes from 3 dp converted with
 * HabarUtils, and the two colors may come from the CirclePlayButton layout attributes; all of
 * these are copied into the paints once, at construction. onSizeChanged derives the circle and
 * arrow coordinates from the padded size, and onDraw draws the disc first so that the arrow lies
 * on top.
 */
package com.syrera.habar.chat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

import com.syrera.habar.R
import com.syrera.habar.utils.HabarUtils

class CircleSendButton : View {
    // Paints
    private val backgroundPaint: Paint = Paint()
    private val contentPaint: Paint = Paint()
    // Colors
    private var backColor: Int = Color.parseColor("#f3f1eb")
    private var foregroundColor: Int = Color.parseColor("#00B25F")
    // Thickness
    private var lineThickness: Float = 0f
    // Other
    private var centerX: Float = 0f
    private var centerY: Float = 0f
    private var mainCircleRadius: Float = 0f
    private var actualWidth: Float = 0f
    private var actualHeight: Float = 0f
    private var sendingArrowTopY: Float = 0f
    private var sendingArrowBottomY: Float = 0f
    private var sendingLineHeight: Float = 0f
    private var arrowLeftX: Float = 0f
    private var arrowRightX: Float = 0f

    /**
     * Instantiates a new Circle send button.
     *
     * @param context the context
     */
    constructor(context: Context) : super(context)  {
        lineThickness = HabarUtils.dpToPixels(3f, resources)

        initPaints()
    }

    /**
     * Instantiates a new Circle send button.
     *
     * @param context the context
     * @param attr the attr
     */
    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        // Set before initPaints because the arrow paint's stroke width is taken from it.
        lineThickness = HabarUtils.dpToPixels(3f, resources)

        setParamsFromAttr(context, attr)

        initPaints()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        actualHeight = (height - paddingBottom - paddingTop).toFloat()
        actualWidth = (width - paddingLeft - paddingRight).toFloat()
        // The smaller padded side sets the size; for a 100x100 view, the radius is 50 and the
        // arrow's vertical line is 30 long.
        val minCircleSize: Float = if (actualWidth < actualHeight) {
            actualWidth
        } else {
            actualHeight
        }
        mainCircleRadius = minCircleSize * 0.5f
        sendingLineHeight = minCircleSize * 0.3f

        centerX = paddingLeft + actualWidth * 0.5f
        centerY = paddingTop + actualHeight * 0.5f

        // With a 100x100 view and no padding, the center is 50, so the line runs from y 35 to y
        // 65.
        sendingArrowTopY = centerY - (sendingLineHeight * 0.5f)
        sendingArrowBottomY = centerY + (sendingLineHeight * 0.5f)
        // The wings reach 1.7 thicknesses to each side; for example, with a line thickness of 9 px
        // they end 15.3 px left and right of the center.
        arrowLeftX = centerX - (lineThickness * 1.7f)
        arrowRightX = centerX + (lineThickness * 1.7f)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        canvas?.drawCircle(centerX, centerY, mainCircleRadius, backgroundPaint)
        drawStartDownload(canvas)
    }

    private fun setParamsFromAttr(context: Context, attrs: AttributeSet) {
        val array = context.theme.obtainStyledAttributes(attrs, R.styleable.CirclePlayButton, 0, 0)

        try {
            backColor = array.getColor(R.styleable.CirclePlayButton_playButtonBackColor, backColor)

            foregroundColor = array.getColor(R.styleable.CirclePlayButton_playButtonForegroundColor, foregroundColor)
        } finally {
            array.recycle()
        }
    }

    private fun initPaints() {
        // Init background paint
        backgroundPaint.isAntiAlias = true
        backgroundPaint.style = Paint.Style.FILL
        backgroundPaint.color = backColor

        // Init arrow paint
        contentPaint.isAntiAlias = true
        contentPaint.style = Paint.Style.STROKE
        contentPaint.strokeCap = Paint.Cap.ROUND
        contentPaint.strokeWidth = lineThickness
        contentPaint.color = foregroundColor
    }

    /**
     * Each wing runs from a point 0.2 thicknesses below the center up to the top of the vertical
     * line, so the three strokes together form an arrow that points up.
     */
    private fun drawStartDownload(canvas: Canvas?) {
        // Vertical line
        canvas?.drawLine(centerX, sendingArrowTopY, centerX, sendingArrowBottomY, contentPaint)

        // Left arrow line
        canvas?.drawLine(arrowLeftX, centerY + lineThickness * 0.2f, centerX, sendingArrowTopY, contentPaint)

        // Right arrow line
        canvas?.drawLine(arrowRightX, centerY + lineThickness * 0.2f, centerX, sendingArrowTopY, contentPaint)
    }
}
