/*
 * Subclasses give the layout and fill initViews, initFields and initButtonsListener; onViewCreated
 * calls them in that order. It then enables the controls according to whether the service's
 * connection is established. While started, the fragment is registered with the service for call
 * start and stop. Those events start or stop the timer and switch the controls.
 */
package com.syrera.habar.videocall

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Chronometer
import android.widget.ToggleButton

import com.syrera.habar.R
import com.syrera.habar.calls.CallsManager
import com.syrera.habar.services.BackgroundService

/**
 * The screen of a running call inside VideoCallActivity, reading the call from its bound
 * BackgroundService. It owns the views both kinds of call share: the microphone toggle, the
 * hang-up button and the call timer.
 */
abstract class BaseConversationFragment : Fragment(), BackgroundService.CurrentCallStateCallback {

    /**
     * Looked up on each use; the cast fails if the host is not a VideoCallActivity.
     */
    protected val backgroundService: BackgroundService
        get() = (activity as VideoCallActivity).backgroundService

    /**
     * onDestroyView drops everything posted here, so posted work never reaches a destroyed view.
     */
    protected val mainHandler = Handler(Looper.getMainLooper())

    /**
     * True between onStart and onStop.
     */
    protected var isStarted = false

    abstract fun getFragmentLayout(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(getFragmentLayout(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        initFields()
        initButtonsListener()
        actionButtonsEnabled(backgroundService.connectionEstablished)
    }

    override fun onStart() {
        super.onStart()
        isStarted = true
        // Registered only while started and removed in onStop, so call events never reach a
        // stopped fragment.
        backgroundService.addCurrentCallStateCallback(this)
    }

    override fun onStop() {
        super.onStop()
        isStarted = false
        backgroundService.removeCurrentCallStateCallback(this)
    }

    override fun onDestroyView() {
        // Clears pending posts before the view goes away.
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroyView()
    }

    /**
     * The fragment's view; throws when it has none.
     */
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    open fun initViews(view: View) {
    }

    open fun initFields() {
    }

    open fun initButtonsListener() {
        // A checked toggle means muted, so audio is enabled with the inverse.
        view?.findViewById<ToggleButton>(R.id.toggle_mic)?.setOnCheckedChangeListener { _, isChecked ->
            backgroundService.onSetAudioEnabled(!isChecked)
        }
        // The hang-up button is never disabled here, so hanging up stays possible.
        view?.findViewById<View>(R.id.button_hangup_call)?.setOnClickListener { onHangUpClick() }
    }

    /**
     * The call controls work only while the call is connected.
     */
    open fun actionButtonsEnabled(inability: Boolean) {
        // Only the microphone toggle is switched here.
        view?.findViewById<ToggleButton>(R.id.toggle_mic)?.apply {
            isEnabled = inability
            isActivated = inability
        }
    }

    /**
     * Counts up from the moment the call started.
     */
    open fun startTimer() {
        view?.findViewById<Chronometer>(R.id.timer_chronometer)?.apply {
            // Chronometer base is on the elapsedRealtime clock, so callStartedAt must be too. A
            // view created mid-call then shows the full elapsed time.
            base = CallsManager.getInstance().callStartedAt
            visibility = View.VISIBLE
            start()
        }
    }

    fun onHangUpClick() {
        // The controls are disabled before the hang-up request, so the mic can't be toggled while
        // the call ends.
        actionButtonsEnabled(false)
        backgroundService.onHangUpCurrentSession()
    }

    override fun onCallStarted() {
        startTimer()
        actionButtonsEnabled(true)
    }

    override fun onCallStopped() {
        // The timer stops but stays visible, showing the final duration.
        view?.findViewById<Chronometer>(R.id.timer_chronometer)?.stop()
        actionButtonsEnabled(false)
    }

    companion object {
        private const val ARG_IS_INCOMING_CALL = "is_incoming_call"

        /**
         * Sets the incoming-call flag as an argument on the given fragment and returns that same
         * fragment.
         */
        fun newInstance(fragment: BaseConversationFragment, isIncomingCall: Boolean): BaseConversationFragment {
            fragment.arguments = Bundle().apply { putBoolean(ARG_IS_INCOMING_CALL, isIncomingCall) }
            return fragment
        }
    }
}
