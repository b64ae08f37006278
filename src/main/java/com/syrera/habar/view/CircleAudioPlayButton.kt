/*
 * Draws a round button that shows either a filled play triangle or two pause bars on top of what
 * CircleProgressBase draws, chosen by isPlaying. Both paints are built once in the constructors.
 * Icon coordinates are recomputed from the base's centerX and centerY whenever the size changes,
 * and onDraw picks one icon per frame from the current flag.
 */
package com.syrera.habar.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import com.syrera.habar.utils.HabarUtils

class CircleAudioPlayButton : CircleProgressBase {
    companion object {
        val TAG = "#HABAR ${CircleAudioPlayButton::class.java.simpleName}"
    }

    // Pause button
    private lateinit var pausePaint: Paint
    /**
     * The pause bars are two vertical strokes at centerX minus and plus pauseLineWidth, each
     * running from centerY minus to centerY plus pauseLineHeight; these eight values hold their
     * end points.
     */
    private var leftTopPauseLineX = 0f
    private var leftTopPauseLineY = 0f
    private var leftBottomPauseLineX = 0f
    private var leftBottomPauseLineY = 0f
    private var rightTopPauseLineX = 0f
    private var rightTopPauseLineY = 0f
    private var rightBottomPauseLineX = 0f
    private var rightBottomPauseLineY = 0f

    // Play button
    private lateinit var playPaint: Paint
    /**
     * The top and bottom vertices share the left bar's x, and the middle vertex sits right of
     * center by pauseLineWidth plus pauseThickness.
     */
    private var topPlayX =0f
    private var topPlayY = 0f
    private var middlePlayX = 0f
    private var middlePlayY = 0f
    private var bottomPlayX = 0f
    private var bottomPlayY = 0f

    /*
    Button status
     */
    var isPlaying = false
        set(value){
            field = value
            // Only requests a redraw; the icon itself is chosen in onDraw from this flag.
            invalidate()
        }

    // Paramaters
    private val pauseThickness = HabarUtils.dpToPixels(3.9f, resources)
    /**
     * These are half-spacing and half-height in pixels, shared by both icons; pauseThickness above
     * is both the stroke width and the triangle's extra reach to the right. All are set before the
     * constructor bodies call initPaints.
     */
    private val pauseLineWidth = HabarUtils.dpToPixels(5.1f, resources)
    private val pauseLineHeight = HabarUtils.dpToPixels(8f, resources)

    /*
    Constructors
     */
    constructor(context: Context) : super(context){ initPaints() }
    constructor(context: Context, attr: AttributeSet) : super(context, attr){ initPaints() }

    override fun onDraw(canvas: Canvas?) {
        // The base drawing comes first, so the icon is painted over it.
        super.onDraw(canvas)

        if(isPlaying){
            drawPause(canvas)
        }else{
            drawPlay(canvas)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // With center (50, 50), pauseLineWidth 5 and pauseLineHeight 8, the bars run from (45, 42)
        // to (45, 58) and from (55, 42) to (55, 58).
        leftTopPauseLineX = centerX - pauseLineWidth
        leftTopPauseLineY = centerY - pauseLineHeight
        leftBottomPauseLineX = centerX - pauseLineWidth
        leftBottomPauseLineY = centerY + pauseLineHeight

        rightTopPauseLineX = centerX + pauseLineWidth
        rightTopPauseLineY = centerY - pauseLineHeight
        rightBottomPauseLineX = centerX + pauseLineWidth
        rightBottomPauseLineY = centerY + pauseLineHeight

        topPlayX = centerX - pauseLineWidth
        topPlayY = centerY - pauseLineHeight

        bottomPlayX = centerX - pauseLineWidth
        bottomPlayY = centerY + pauseLineHeight

        // With pauseThickness 4, the tip lands at (59, 50), giving a triangle of (45, 42), (59,
        // 50), (45, 58).
        middlePlayX = centerX + pauseLineWidth + pauseThickness
        middlePlayY = centerY
    }
    private fun drawPause(canvas: Canvas?){
        canvas?.drawLine(leftTopPauseLineX, leftTopPauseLineY, leftBottomPauseLineX, leftBottomPauseLineY, pausePaint)
        canvas?.drawLine(rightTopPauseLineX, rightTopPauseLineY, rightBottomPauseLineX, rightBottomPauseLineY, pausePaint)
    }

    private fun drawPlay(canvas: Canvas?){

        // Setting path
        val trianglePath = Path()
        trianglePath.moveTo(topPlayX, topPlayY)
        trianglePath.lineTo(middlePlayX, middlePlayY)
        trianglePath.lineTo(bottomPlayX, bottomPlayY)
        trianglePath.lineTo(topPlayX, topPlayY)
        trianglePath.fillType = Path.FillType.EVEN_ODD
        trianglePath.close()

        // Drawing it
        canvas?.drawPath(trianglePath, playPaint)
    }

    /**
     * The color is read once here, so both paints keep the value foregroundColor had at
     * construction.
     */
    private fun initPaints(){

        // Setting pause paint
        pausePaint = Paint()
        pausePaint.apply {
            isAntiAlias = true
            // Round caps extend each bar by half of pauseThickness past its end points.
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = pauseThickness
            color = foregroundColor
        }

        // Setting play
        playPaint = Paint()
        playPaint.apply {

            isAntiAlias = true
            // The stroke of pauseThickness around the filled path widens the triangle by half that
            // width on every edge.
            style = Paint.Style.FILL_AND_STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = pauseThickness
            color = foregroundColor
        }
    }
}
