/*
 * Draws a round button with a background ring and one of three icons chosen by loadingStatus: a
 * downward arrow over a base line, an upward arrow, or a cross with a clockwise progress arc.
 * onSizeChanged turns the view size, padding and dp-based line lengths into cached centre, radius
 * and endpoint fields, and onDraw only reads them. setProgress clamps the value and moves
 * currentAngle, either at once or through a short animation that redraws on every frame.
 * Attributes are read before the paints are set up, so the paints take the styled colours and
 * thicknesses.
 */
package com.syrera.habar.chat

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
import com.syrera.habar.utils.HabarUtils

class DownloadProgressButton : View {

    /**
     * Content size inside the padding; the smaller of the two sets the circle size, so the ring
     * stays round in a non-square view.
     */
    private var actualHeight: Float = 0f
    private var actualWidth: Float = 0f
    private var mainCircleRadius: Float = 0f
    private var progressCircleRadius: Float = 0f
    private var centerX: Float = 0f
    private var centerY: Float = 0f

    /**
     * Ends of the two cross diagonals, each crossLineWidth from the centre on both axes, so the
     * cross fills a square twice that width on a side.
     */
    private var leftTopCrossX: Float = 0f
    private var leftTopCrossY: Float = 0f
    private var rightBottomCrossX: Float = 0f
    private var rightBottomCrossY: Float = 0f
    private var rightTopCrossX: Float = 0f
    private var rightTopCrossY: Float = 0f
    private var leftBottomCrossX: Float = 0f
    private var leftBottomCrossY: Float = 0f

    /**
     * Download arrow points: the shaft runs from arrowTopCenterY to arrowBottomCenterY, the head
     * sides meet at the shaft's lower end, and a base line is drawn at arrowBottomY.
     */
    private var arrowLeftX: Float = 0f
    private var arrowRightX: Float = 0f
    private var arrowSidesY: Float = 0f
    private var arrowBottomY: Float = 0f
    private var arrowTopCenterY: Float = 0f
    private var arrowBottomCenterY: Float = 0f

    /**
     * Ends of the upload arrow shaft, each 0.4 of sendingLineHeight from the centre (6dp for the
     * 15dp height).
     */
    private var sendingArrowTopY: Float = 0f
    private var sendingArrowBottomY: Float = 0f

    private val backgroundProgressLinePaint = Paint()
    private val progressLinePaint = Paint()
    private val contentPaint = Paint()

    private var backColor: Int = Color.parseColor("#FFF000")
    private var foregroundColor: Int = Color.parseColor("#00B25F")

    /**
     * Pixel defaults that are kept unless the styled attributes override them; the margin is never
     * read from attributes.
     */
    private var progressLineThickness = 20
    private var progressLineMargin = 10

    private var lineThickness = 20
    /**
     * Pixel lengths that are converted from dp in each constructor, so they must be set before
     * onSizeChanged uses them.
     */
    private var crossLineWidth = 0f
    private var startLineWidth = 0f
    private var startLineHeight = 0f

    private var sendingLineHeight = 0f

    /**
     * Bounds shared by both drawArc calls; they are created in the constructors and refilled on
     * each size change.
     */
    private lateinit var progressLineOval: RectF

    private var progress: Int = 0
    /**
     * Sweep of the progress arc in degrees (0..360), which can differ from progress while an
     * animation is running.
     */
    private var currentAngle = 0f
    private var progressAnimator: ValueAnimator? = null

    /**
     * Going back to either ready state resets the progress without animation, so a later
     * INPROGRESS does not start from a stale arc; setting the same status again returns early and
     * does not redraw.
     */
    var loadingStatus = LoadingStatus.READY_TO_DOWNLOAD
        set(status) {
            if (field == status) return
            if (status == LoadingStatus.READY_TO_DOWNLOAD || status == LoadingStatus.READY_TO_SEND) {
                setProgress(0, false)
            }
            field = status
            invalidate()
        }

    companion object {
        val TAG = "#HABAR " + DownloadProgressButton::class.java.simpleName

        enum class LoadingStatus {
            READY_TO_DOWNLOAD, INPROGRESS, READY_TO_SEND
        }
    }

    constructor(context: Context) : super(context) {
        crossLineWidth = HabarUtils.dpToPixels(4f, resources)
        startLineWidth = HabarUtils.dpToPixels(4f, resources)
        startLineHeight = HabarUtils.dpToPixels(7f, resources)
        sendingLineHeight = HabarUtils.dpToPixels(15f, resources)
        progressLineOval = RectF()
        loadingStatus = LoadingStatus.READY_TO_DOWNLOAD
        initPaints()
    }

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        crossLineWidth = HabarUtils.dpToPixels(4f, resources)
        startLineWidth = HabarUtils.dpToPixels(4f, resources)
        startLineHeight = HabarUtils.dpToPixels(7f, resources)
        sendingLineHeight = HabarUtils.dpToPixels(15f, resources)
        progressLineOval = RectF()
        loadingStatus = LoadingStatus.READY_TO_DOWNLOAD

        // Must run before initPaints, or the paints would keep the default colours and widths.
        setParamsFromAttr(context, attr)
        initPaints()
    }

    /**
     * Clamps the value to 0..100 first, e.g. 150 becomes 100 (360 degrees) and -5 becomes 0.
     */
    fun setProgress(value: Int, useAnimation: Boolean) {
        if (value < 0) {
            progress = 0
        } else if (value > 100) {
            progress = 100
        } else {
            progress = value
        }
        // Stops any running animation so two animators never write currentAngle at once; the new
        // one starts from wherever the arc was left.
        progressAnimator?.cancel()
        if (useAnimation) {
            val newAngle = getAngle(progress.toFloat())
            val animator = ValueAnimator.ofFloat(currentAngle, newAngle)
            animator.duration = 100
            animator.interpolator = DecelerateInterpolator()
            animator.addUpdateListener {
                currentAngle = it.animatedValue as Float
                invalidate()
            }
            progressAnimator = animator
            animator.start()
        } else {
            currentAngle = getAngle(progress.toFloat())
            invalidate()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        actualHeight = (height - paddingBottom - paddingTop).toFloat()
        actualWidth = (width - paddingLeft - paddingRight).toFloat()

        // Example: a 200x100 view with no padding gives a radius of 50, and with the default
        // margin and thickness the ring's centre line sits at 50 - 10 - 10 = 30, so the oval is
        // (70, 20, 130, 80).
        mainCircleRadius = 0.5f * if (actualWidth < actualHeight) actualWidth else actualHeight

        // The stroke is centred on the oval, so half the thickness is taken off to keep the whole
        // ring inside the margin.
        progressCircleRadius =
            mainCircleRadius - progressLineMargin - progressLineThickness * 0.5f

        centerX = paddingLeft + 0.5f * actualWidth
        centerY = paddingTop + 0.5f * actualHeight

        progressLineOval.set(
            centerX - progressCircleRadius,
            centerY - progressCircleRadius,
            centerX + progressCircleRadius, centerY + progressCircleRadius
        )

        leftTopCrossX = centerX - crossLineWidth
        leftTopCrossY = centerY - crossLineWidth
        rightBottomCrossX = centerX + crossLineWidth
        rightBottomCrossY = centerY + crossLineWidth
        rightTopCrossX = centerX + crossLineWidth
        rightTopCrossY = centerY - crossLineWidth
        leftBottomCrossX = centerX - crossLineWidth
        leftBottomCrossY = centerY + crossLineWidth

        // With the 7dp height and 4dp width, the shaft runs from about 8dp above the centre to 2dp
        // below it, and the head sides start 4dp left and right at 2dp above the centre.
        arrowTopCenterY = centerY - startLineHeight * 1.15f
        arrowBottomCenterY = centerY + startLineWidth * 0.5f
        arrowLeftX = centerX - startLineWidth
        arrowRightX = centerX + startLineWidth
        arrowSidesY = centerY - startLineWidth * 0.5f
        arrowBottomY = centerY + startLineHeight

        sendingArrowTopY = centerY - sendingLineHeight * 0.4f
        sendingArrowBottomY = centerY + sendingLineHeight * 0.4f
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // The full background ring is drawn in every state; the icon or progress arc is drawn on
        // top of it.
        canvas?.drawArc(
            progressLineOval,
            270f,
            360f,
            false,
            backgroundProgressLinePaint
        )


        val status = loadingStatus
        when (status) {
            LoadingStatus.READY_TO_DOWNLOAD -> drawStartDownload(canvas)
            LoadingStatus.READY_TO_SEND -> drawStartSending(canvas)
            LoadingStatus.INPROGRESS -> {
                drawCross(canvas)
                // A start angle of 270 is the top of the circle, and a positive sweep goes
                // clockwise, so 25% progress fills the quarter from 12 to 3 o'clock.
                canvas?.drawArc(progressLineOval, 270f, currentAngle, false, progressLinePaint)
            }
        }
    }

    /**
     * Reads the four attributes by their position in the styleable (colours, then sizes); each one
     * keeps its current value when it is not set in XML.
     */
    private fun setParamsFromAttr(context: Context, attrs: AttributeSet) {
        val styleable = context.theme.obtainStyledAttributes(
            attrs, R.styleable.DownloadProgressButton,
            0, 0
        )
        try {
            backColor = styleable.getColor(
                0,
                backColor
            )
            foregroundColor = styleable.getColor(
                1,
                foregroundColor
            )
            progressLineThickness = styleable.getDimensionPixelSize(
                2,
                progressLineThickness
            )
            lineThickness = styleable.getDimensionPixelSize(
                3,
                lineThickness
            )

        } finally {
            // Recycled in finally so the typed array is released even if a lookup throws.
            styleable.recycle()
        }
    }

    private fun initPaints() {
        backgroundProgressLinePaint.isAntiAlias = true
        backgroundProgressLinePaint.style = Paint.Style.STROKE
        backgroundProgressLinePaint.strokeWidth = progressLineThickness.toFloat()
        backgroundProgressLinePaint.color = backColor

        progressLinePaint.isAntiAlias = true
        progressLinePaint.style = Paint.Style.STROKE
        progressLinePaint.strokeCap = Paint.Cap.ROUND
        progressLinePaint.strokeWidth = progressLineThickness.toFloat()
        progressLinePaint.color = foregroundColor

        contentPaint.isAntiAlias = true
        contentPaint.style = Paint.Style.STROKE
        contentPaint.strokeCap = Paint.Cap.ROUND
        contentPaint.strokeWidth = lineThickness.toFloat()
        // The icon strokes use backColor, the same colour as the background ring, and only the
        // progress arc uses foregroundColor.
        contentPaint.color = backColor
    }

    private fun drawStartDownload(canvas: Canvas?) {
        canvas?.drawLine(centerX, arrowTopCenterY, centerX, arrowBottomCenterY, contentPaint)
        canvas?.drawLine(arrowLeftX, arrowBottomY, arrowRightX, arrowBottomY, contentPaint)
        canvas?.drawLine(arrowLeftX, arrowSidesY, centerX, arrowBottomCenterY, contentPaint)
        canvas?.drawLine(arrowRightX, arrowSidesY, centerX, arrowBottomCenterY, contentPaint)
    }

    private fun drawStartSending(canvas: Canvas?) {
        // The head sides run from 2dp below the centre on each side up to the shaft's top end, so
        // the arrow points up.
        canvas?.drawLine(centerX, sendingArrowTopY, centerX, sendingArrowBottomY, contentPaint)
        canvas?.drawLine(
            arrowLeftX,
            centerY + startLineWidth * 0.5f,
            centerX,
            sendingArrowTopY,
            contentPaint
        )
        canvas?.drawLine(
            arrowRightX,
            centerY + startLineWidth * 0.5f,
            centerX,
            sendingArrowTopY,
            contentPaint
        )
    }

    private fun drawCross(canvas: Canvas?) {
        canvas?.drawLine(leftTopCrossX, leftTopCrossY, rightBottomCrossX, rightBottomCrossY, contentPaint)
        canvas?.drawLine(rightTopCrossX, rightTopCrossY, leftBottomCrossX, leftBottomCrossY, contentPaint)
    }

    // Maps a 0..100 progress value to a sweep angle in degrees
    private fun getAngle(value: Float): Float {
        // Example: a value of 50 gives 180 degrees, half the ring.
        return 360.0f * (value / 100.0f)
    }
}
