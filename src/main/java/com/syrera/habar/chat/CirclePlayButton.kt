/*
 * Draws a round play button: a filled circle with a filled triangle pointing right. onSizeChanged
 * caches the centre and radius from the padded size. onDraw rebuilds the triangle path around that
 * centre on every draw, and colours can come from XML attributes, which are read before the paints
 * are set up.
 */
package com.syrera.habar.chat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import com.syrera.habar.R
import com.syrera.habar.utils.HabarUtils

class CirclePlayButton : View {
    private val backgroundPaint = Paint()
    private val playSignPaint = Paint()
    private var mainCircleRadius = 0f
    private var backColor = Color.parseColor("#f3f1eb")
    private var foregroundColor = Color.parseColor("#00B25F")
    private var actualWidth = 0f
    private var actualHeight = 0f
    private var centerX = 0f
    private var centerY = 0f
    /**
     * Half the triangle's height and width, in pixels converted from 5dp.
     */
    private val playButtonSize: Float
    private var playPath: Path
    constructor(context: Context) : super(context) {
        playButtonSize = HabarUtils.dpToPixels(5f,resources)
        playPath = Path()
        initPaints()
    }

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        playButtonSize =  HabarUtils.dpToPixels(5f, resources)
        playPath = Path()
        setParamsFromAttr(context, attr)
        initPaints()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        actualHeight = (height.toFloat() - paddingBottom - paddingTop)
        actualWidth = (width.toFloat() - paddingLeft - paddingRight)
        // Half of the smaller padded side, so the circle fits inside the padding.
        mainCircleRadius = if (actualWidth < actualHeight) actualWidth * 0.5f else actualHeight * 0.5f
        centerX = paddingLeft + actualWidth * 0.5f
        centerY = paddingTop + actualHeight * 0.5f
    }


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.drawCircle(centerX, centerY, mainCircleRadius, backgroundPaint)
        // Without the reset, each draw would append another triangle to the same path.
        playPath.reset()
        with(playPath) {
            // Example: centre (50, 30) and size 10 give the vertices (40, 20), (40, 40) and (60,
            // 30).
            moveTo(centerX - playButtonSize,centerY - playButtonSize)
            lineTo(centerX - playButtonSize, centerY + playButtonSize)
            lineTo(centerX + playButtonSize, centerY)
            close()
        }
        canvas?.drawPath(playPath,playSignPaint)
    }

    private fun setParamsFromAttr(context: Context, attrs: AttributeSet) {
        val attrsArray = context.theme.obtainStyledAttributes(attrs, R.styleable.CirclePlayButton, 0, 0)
        try {
            backColor = attrsArray.getColor(R.styleable.CirclePlayButton_backgroundColor, backColor)
            // Only the colours are configurable; the triangle's stroke width stays fixed at 5.
            foregroundColor = attrsArray.getColor(R.styleable.CirclePlayButton_foregroundColor, foregroundColor)

        } finally {
            attrsArray.recycle()
        }
    }

    private fun initPaints() {
        with(backgroundPaint) {
            isAntiAlias = true
            style = Paint.Style.FILL
            color = backColor
        }

        with(playSignPaint) {
            isAntiAlias = true
            // FILL_AND_STROKE with width 5 pushes the triangle about 2.5px beyond its path on
            // every side.
            style = Paint.Style.FILL_AND_STROKE
            color = foregroundColor
            strokeWidth = 5f
        }

    }
}
