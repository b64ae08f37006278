/*
 * Draws a round download button: a filled circle with a stroked arrow that points down onto a bar.
 * The constructors convert the arrow sizes from dp to pixels and, when inflated from XML, read the
 * colours and stroke thickness before configuring the two paints. onSizeChanged derives the
 * centre, radius and every arrow coordinate from the padded size. onDraw only paints those cached
 * values, so correct drawing relies on onSizeChanged having run first.
 */
package com.syrera.habar.chat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider

import com.syrera.habar.R
import com.syrera.habar.utils.HabarUtils

class CircleDownloadButton : View {
    private val backgroundPaint = Paint()
    private val downloadSignPaint = Paint()
    /**
     * Half of the smaller padded side, so the circle always fits inside the padding.
     */
    private var mainCircleRadius = 0f
    private var backColor = Color.parseColor("#f3f1eb")
    private var foregroundColor = Color.parseColor("#00B25F")
    private var actualWidth = 0f
    private var actualHeight = 0f
    private var centerX = 0f
    private var centerY = 0f
    private var arrowTopCenterY = 0f
    private var arrowBottomCenterY = 0f
    private var arrowLeftX = 0f
    private var arrowSidesY = 0f
    private var arrowRightX = 0f
    private var arrowBottomY = 0f

    // Attribute initial values
    private var lineThickness = 5

    /**
     * Arrow dimensions in pixels, set in both constructors before onSizeChanged reads them.
     */
    private var startLineWidth = 0f
    private var startLineHeight = 0f

    constructor(context: Context) : super(context) {
        startLineWidth = HabarUtils.dpToPixels(5f, resources)
        startLineHeight = HabarUtils.dpToPixels(7f, resources)
        initPaints()
    }

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        startLineWidth = HabarUtils.dpToPixels(5f, resources)
        startLineHeight = HabarUtils.dpToPixels(7f, resources)
        // Attributes must be read before initPaints, because the paints copy backColor,
        // foregroundColor and lineThickness once; in the other order, the XML values would be
        // ignored.
        setParamsFromAttr(context, attr)
        initPaints()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        actualHeight = (height.toFloat() - paddingBottom - paddingTop)
        actualWidth = (width.toFloat() - paddingLeft - paddingRight)
        // Example: a 100x60 view with no padding gives actualWidth 100 and actualHeight 60, so the
        // radius is 30 and the centre is (50, 30).
        mainCircleRadius = if (actualWidth < actualHeight) actualWidth * 0.5f else actualHeight * 0.5f
        centerX = paddingLeft + actualWidth * 0.5f
        centerY = paddingTop + actualHeight * 0.5f
        // With startLineWidth 10 and startLineHeight 14 px, the shaft runs from centerY-16.1 to
        // centerY+5, the diagonals start at centerX±10 and centerY-5, and the bar lies at
        // centerY+14.
        arrowTopCenterY = centerY - startLineHeight * 1.15f
        arrowBottomCenterY = centerY + startLineWidth * 0.5f
        arrowLeftX = centerX - startLineWidth
        arrowRightX = centerX + startLineWidth
        arrowSidesY = centerY - startLineWidth * 0.5f
        arrowBottomY = centerY + startLineHeight
    }


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // The canvas is nullable here, so every draw call is skipped when it is null.
        canvas?.drawCircle(centerX, centerY, mainCircleRadius, backgroundPaint)
        drawStart(canvas)
    }

    private fun setParamsFromAttr(context: Context, attrs: AttributeSet) {
        val attrsArray = context.theme.obtainStyledAttributes(attrs, R.styleable.CircleDownloadButton, 0, 0)
        try {
            backColor = attrsArray.getColor(R.styleable.CircleDownloadButton_backgroundColor, backColor)
            foregroundColor = attrsArray.getColor(R.styleable.CircleDownloadButton_foregroundColor, foregroundColor)
            // The default of 5 is used as a pixel value, and the attribute is converted to whole
            // pixels.
            lineThickness = attrsArray.getDimensionPixelSize(R.styleable.CircleDownloadButton_lineThickness, lineThickness)
        } finally {
            // Recycling in finally releases the TypedArray even if reading an attribute throws.
            attrsArray.recycle()
        }
    }

    private fun initPaints() {
        with(backgroundPaint) {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = backColor
        }
        with(downloadSignPaint) {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            color = foregroundColor
            strokeWidth = lineThickness.toFloat()
        }
    }

    /**
     * Four strokes with round caps: the vertical shaft, the bottom bar and two diagonals that meet
     * the shaft's lower end to form the arrowhead.
     */
    private fun drawStart(canvas: Canvas?) {
        // Line from top
        canvas?.drawLine(centerX, arrowTopCenterY, centerX, arrowBottomCenterY, downloadSignPaint)
        // Bottom
        canvas?.drawLine(arrowLeftX, arrowBottomY, arrowRightX, arrowBottomY, downloadSignPaint)
        // Both diagonals end at (centerX, arrowBottomCenterY), the same point where the shaft
        // ends, so the arrowhead closes on the shaft.
        canvas?.drawLine(arrowLeftX, arrowSidesY, centerX, arrowBottomCenterY, downloadSignPaint)
        canvas?.drawLine(arrowRightX, arrowSidesY, centerX, arrowBottomCenterY, downloadSignPaint)
    }

    private class CustomOutline(private val width: Int, private val height: Int) : ViewOutlineProvider() {
        override fun getOutline(view: View?, outline: Outline?) {
            outline?.setOval(0, 0, width, height)
        }
    }
}
