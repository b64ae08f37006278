/*
 * Draws an audio waveform as a row of rounded bars with spaces between them. Bar heights are
 * scaled so the largest value fills the content height. Bars starting left of the progress point
 * use the played colour and the rest use the not-played colour. Bar sizes are worked out both on
 * resize and when values are set. The colours come from XML attributes.
 */
package com.syrera.habar.chat

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.syrera.habar.R

class SeekWaveFormView : View {
    private val notPlayedBarPaint = Paint()
    private val playedBarPaint = Paint()
    private val defColor = Color.parseColor("#66000000")
    private var notPlayedBarColor = defColor
    private var playedBarColor = defColor
    private var maxValue = 100f

    var values: List<Float> = ArrayList()
        set(value) {
            // The bar count follows the list size. If values are set before layout, actualWidth is
            // still 0 and the width is wrong until onSizeChanged recomputes it with this count.
            numberOfBars = value.size
            widthForBars = actualWidth - barSpace * (numberOfBars - 1)
            barWidth = widthForBars / numberOfBars
            // An empty list makes maxOrNull() return null, so the fallback of 100 is used.
            maxValue = value.maxOrNull() ?: 100f
            field = value
            invalidate()
        }

    private var numberOfBars = 37
    /**
     * Progress is read as a percentage of the content width in onDraw and is not clamped to 0–100.
     */
    var progress: Int = 0
    set(value) {
        field = value
        invalidate()
    }

    private var barWidth = 0f
    private var actualWidth = 0f
    private var actualHeight = 0f
    private var widthForBars = 0f

    private val barSpace: Float = 2.5f

    private var bottomYForDraw = 0f

    constructor(context: Context) : super(context)

    /**
     * Only this constructor reads the attributes and colours the paints. The single-argument
     * constructor leaves both paints with default Paint settings.
     */
    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        setParamsFromAttr(context, attr)
        initPaints()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        actualWidth = (width - paddingLeft - paddingRight).toFloat()
        actualHeight = (height - paddingTop - paddingBottom).toFloat()
        // The bar width is recomputed here on resize and when values change. For example, 200 px wide with 37
        // bars gives 200 − 2.5·36 = 110, so each bar is about 2.97 px.
        widthForBars = actualWidth - barSpace * (numberOfBars - 1)
        barWidth = widthForBars / numberOfBars
        // Bars grow upward from this bottom edge, which is measured in view coordinates.
        bottomYForDraw = (height - paddingBottom).toFloat()
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // Example with no padding, 200 px wide and progress 50: the offset is 100. Bar i starts at
        // about 5.47·i, so bars 0–18 (bar 18 starts at 98.5) are drawn as played.
        val progressOffset = actualWidth * (progress.toFloat() / 100)
        var left = paddingLeft.toFloat()
        values.forEach { value ->
            val top = getYPos(value)
            val rect = RectF(left, top, left + barWidth, bottomYForDraw)
            if (left < progressOffset) {
                canvas?.drawRoundRect(rect, 25f, 25f, playedBarPaint)
            } else {
                canvas?.drawRoundRect(rect, 25f, 25f, notPlayedBarPaint)
            }
            left += barWidth + barSpace
        }
    }

    private fun setParamsFromAttr(context: Context, attrs: AttributeSet) {
        val a = context.theme.obtainStyledAttributes(
            attrs,
            R.styleable.SeekWaveFormView,
            0, 0
        )

        try {
            notPlayedBarColor =
                a.getColor(R.styleable.SeekWaveFormView_notPlayedBarColor, defColor)
            playedBarColor = a.getColor(R.styleable.SeekWaveFormView_playedBarColor, defColor)
        } finally {
            // Recycling in finally releases the TypedArray even if reading a colour throws.
            a.recycle()
        }
    }

    private fun getYPos(value: Float): Float {
        // Example with maxValue 10 and actualHeight 40: a value of 5 gives a height of 20 and a
        // top of 20 + paddingTop. The maximum value reaches paddingTop.
        val height = (value / maxValue) * actualHeight
        return (actualHeight - height) + paddingTop
    }

    /**
     * The colours must already be read from the attributes, which is why the constructor calls
     * setParamsFromAttr first.
     */
    private fun initPaints() {
        notPlayedBarPaint.apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
            color = notPlayedBarColor
        }
        playedBarPaint.apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
            color = playedBarColor
        }
    }
}
