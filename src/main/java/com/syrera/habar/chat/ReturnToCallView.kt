/*
 * Shows a bar that sends the user back to an active call, with a chronometer for the call time.
 * The layout is inflated and the click handler is bound during construction. Callers then use show
 * and hide for the bar and startTimer for the clock.
 */
package com.syrera.habar.chat

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Chronometer
import android.widget.RelativeLayout
import com.syrera.habar.R
import com.syrera.habar.calls.CallsManager

class ReturnToCallView : RelativeLayout {
    companion object {
        val TAG = "#HABAR " + ReturnToCallView::class.java.simpleName
    }

    private val callsManager = CallsManager.getInstance()

    private lateinit var rlReturnToCall: RelativeLayout
    private lateinit var chrReturnToCall: Chronometer

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    )

    /**
     * The init block runs after whichever constructor is used, so the layout is inflated and both
     * lateinit fields are set before any method can touch them.
     */
    init {
        val view = View.inflate(getContext(), R.layout.view_return_to_call, this)
        rlReturnToCall = view.findViewById(R.id.rl_return_to_call)
        chrReturnToCall = view.findViewById(R.id.chronometer_return_to_call)

        // A tap anywhere on the bar is passed to CallsManager.needReturnToCall.
        rlReturnToCall.setOnClickListener { callsManager.needReturnToCall() }
    }

    fun hide() {
        // Hiding also stops the chronometer and leaves it INVISIBLE. Because show only reveals the
        // bar, the timer stays hidden until startTimer runs again.
        rlReturnToCall.visibility = GONE
        chrReturnToCall.visibility = INVISIBLE
        chrReturnToCall.stop()
    }

    fun show() {
        rlReturnToCall.visibility = View.VISIBLE
    }

    fun startTimer(base: Long?) {
        chrReturnToCall.start()
        chrReturnToCall.visibility = View.VISIBLE
        // With a null base the chronometer keeps its current base. Otherwise the base is set just
        // after start, so the displayed time counts from that base.
        if (base != null) {
            chrReturnToCall.base = base
        }
    }
}
