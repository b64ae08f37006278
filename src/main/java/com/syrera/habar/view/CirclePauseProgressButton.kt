/*
 * Draws a round button over CircleProgressBase: a downward arrow above a baseline when not
 * started, paused or completed, two pause bars while running, and no icon when pending or failed.
 * Callers drive it through loadingStatus, whose setter also pins progress to 0 or 100 at the two
 * ends and requests a redraw. Icon coordinates are derived from the base's centerX and centerY in
 * onSizeChanged. A single stroke paint built in the constructors draws every line.
 */
package com.syrera.habar.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import com.syrera.habar.utils.HabarUtils

class CirclePauseProgressButton : CircleProgressBase {
    companion object {

        val TAG = "#HABAR ${CirclePauseProgressButton::class.java.simpleName}"

        /**
         * Only NOT_STARTED, PAUSED, RUNNING and COMPLETED get an icon in onDraw; PENDING and
         * FAILED leave just the base drawing.
         */
        enum class LoadingStatus {
            NOT_STARTED,
            PENDING,
            RUNNING,
            PAUSED,
            FAILED,
            COMPLETED
        }
    }

    // Pause button
    private lateinit var pausePaint: Paint
    // Coordinates
    private var leftTopPauseLineX = 0f
    /**
     * The pause bars are vertical strokes at centerX minus and plus pauseLineWidth, each spanning
     * centerY minus to plus pauseLineHeight.
     */
    private var leftTopPauseLineY = 0f
    private var leftBottomPauseLineX = 0f
    private var leftBottomPauseLineY = 0f
    private var rightTopPauseLineX = 0f
    private var rightTopPauseLineY = 0f
    private var rightBottomPauseLineX = 0f
    private var rightBottomPauseLineY = 0f

    // Play buttom
    private var arrowTopCenterY = 0f
    /**
     * The arrow is a vertical shaft at centerX, two slanted strokes meeting at its lower end, and
     * a horizontal baseline below it.
     */
    private var arrowBottomCenterY = 0f
    private var arrowBottomY = 0f
    private var arrowSidesY = 0f
    private var arrowLeftX = 0f
    private var arrowRightX = 0f

    /*
    Button status
     */
    var loadingStatus = LoadingStatus.NOT_STARTED
        set(value){
            // Is there a real change ?
            if(field == value)
                // Returning early on an unchanged value skips both the progress update and the
                // redraw.
                return

            // Reset or fill the progress to match the new status
            if(value == LoadingStatus.NOT_STARTED)
                // Only the NOT_STARTED and COMPLETED ends touch progress; every other status keeps
                // the current value.
                progress = 0
            if(value == LoadingStatus.COMPLETED)
                progress = 100

            field = value
            invalidate()
        }

    // Properties
    private val pauseThickness = HabarUtils.dpToPixels(3.5f, resources)
    private val pauseLineWidth = HabarUtils.dpToPixels(4.5f, resources)
    private val pauseLineHeight = HabarUtils.dpToPixels(7f, resources)
    /**
     * startLineWidth and startLineHeight size the arrow, and the other three size the pause bars;
     * all are ready before the constructor bodies call initPaints.
     */
    private val startLineWidth = HabarUtils.dpToPixels(6f, resources)
    private val startLineHeight = HabarUtils.dpToPixels(10f, resources)

    /*
    Constructors
     */
    constructor(context: Context) : super(context){ initPaints() }
    constructor(context: Context, attr: AttributeSet) : super(context, attr){ initPaints() }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        leftTopPauseLineX = centerX - pauseLineWidth
        leftTopPauseLineY = centerY - pauseLineHeight
        leftBottomPauseLineX = centerX - pauseLineWidth
        leftBottomPauseLineY = centerY + pauseLineHeight

        rightTopPauseLineX = centerX + pauseLineWidth
        rightTopPauseLineY = centerY - pauseLineHeight
        rightBottomPauseLineX = centerX + pauseLineWidth
        rightBottomPauseLineY = centerY + pauseLineHeight

        // With center (50, 50), startLineHeight 10 and startLineWidth 6, the shaft runs from y
        // 38.5 to y 53, the slanted strokes start at (44, 47) and (56, 47) and meet at (50, 53),
        // and the baseline spans x 44 to 56 at y 60.
        arrowTopCenterY = centerY - (startLineHeight * 1.15f)
        arrowBottomCenterY = centerY + (startLineWidth * 0.5f)

        arrowLeftX = centerX - startLineWidth
        arrowRightX = centerX + startLineWidth

        arrowSidesY = centerY - (startLineWidth * 0.5f)
        arrowBottomY = centerY + startLineHeight
    }

    override fun onDraw(canvas: Canvas?) {
        // The base drawing is painted first, and the icon goes on top.
        super.onDraw(canvas)

        when(loadingStatus){

            LoadingStatus.NOT_STARTED -> {
                drawStart(canvas)
                // Reapplies this status's progress value on every redraw, matching what the
                // loadingStatus setter sets.
                progress = 0
            }
            LoadingStatus.PAUSED -> {
                drawStart(canvas)
            }
            LoadingStatus.RUNNING -> {
                drawPause(canvas)
            }
            LoadingStatus.COMPLETED -> {
                drawStart(canvas)
                progress = 100
            }
            else -> {}
        }
    }
    private fun drawPause(canvas: Canvas?){
        canvas?.drawLine(leftTopPauseLineX, leftTopPauseLineY, leftBottomPauseLineX, leftBottomPauseLineY, pausePaint)
        canvas?.drawLine(rightTopPauseLineX, rightTopPauseLineY, rightBottomPauseLineX, rightBottomPauseLineY, pausePaint)
    }

    /**
     * All four strokes use pausePaint, so the arrow has the same thickness, caps and color as the
     * pause bars.
     */
    private fun drawStart(canvas: Canvas?){
        // Center line
        canvas?.drawLine(centerX, arrowTopCenterY, centerX, arrowBottomCenterY, pausePaint)

        // Line bottom
        canvas?.drawLine(arrowLeftX, arrowBottomY, arrowRightX, arrowBottomY, pausePaint)

        // Left arrow stem
        canvas?.drawLine(arrowLeftX, arrowSidesY, centerX, arrowBottomCenterY, pausePaint)

        // Right arrow stem
        canvas?.drawLine(arrowRightX, arrowSidesY, centerX, arrowBottomCenterY, pausePaint)
    }

    /**
     * foregroundLineColor is read once here, so the paint keeps the value it had at construction.
     */
    private fun initPaints(){

        // Setting pause paint
        pausePaint = Paint()
        pausePaint.apply {
            isAntiAlias = true
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
            strokeWidth = pauseThickness
            color = foregroundLineColor
        }
    }
}
