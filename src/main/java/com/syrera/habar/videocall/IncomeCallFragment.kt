/*
 * Shows the incoming-call screen for the current WebRTC session and lets the user accept or reject
 * it. In onViewCreated the views are filled from the session held by WebRtcSessionManager, and the
 * caller is looked up through UserHelper. Ringtone and vibration run from onStart until onStop.
 * Both buttons share one debounce timestamp, and either choice disables the buttons, silences the
 * alert and passes the decision to the activity's background service.
 */
package com.syrera.habar.videocall

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.os.Vibrator
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bumptech.glide.Glide
import com.syrera.habar.R
import com.syrera.habar.database.UserHelper
import com.syrera.habar.services.BackgroundService
import com.syrera.habar.utils.qb.RingtonePlayer
import com.syrera.habar.utils.qb.WebRtcSessionManager
import com.makeramen.roundedimageview.RoundedImageView
import com.quickblox.videochat.webrtc.QBRTCTypes

import java.io.Serializable
import java.util.concurrent.TimeUnit

class IncomeCallFragment : Fragment(), Serializable {

    private var lastClickTime = 0L
    /**
     * Requires the host activity to be a VideoCallActivity; the cast runs on first use, which
     * happens only when accept or reject is handled.
     */
    private val backgroundService by lazy { (activity as VideoCallActivity).backgroundService }
    private val ringtonePlayer by lazy { RingtonePlayer(activity) }
    /**
     * Lazy, so the session is read once on first access, and later changes in WebRtcSessionManager
     * are not seen here.
     */
    private val currentSession by lazy { WebRtcSessionManager.currentSession }
    private val opponentsIds by lazy { currentSession?.opponents }
    private val conferenceType by lazy { currentSession?.conferenceType }
    private val vibrator by lazy { activity?.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Keeps this instance, with its lazily captured session and player, across configuration
        // changes.
        retainInstance = true
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_income_call, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews()
        setDisplayedTypeCall(conferenceType)
    }

    private fun initViews() {
        view!!.findViewById<TextView>(R.id.button_accept_call).setOnClickListener {
            // lastClickTime is shared by both buttons, so with CLICK_DELAY at 2000 ms, a reject at
            // 11500 ms after an accept at 10000 ms is ignored.
            if (SystemClock.uptimeMillis() - lastClickTime < CLICK_DELAY) return@setOnClickListener
            lastClickTime = SystemClock.uptimeMillis()
            accept()
        }
        view!!.findViewById<TextView>(R.id.button_reject_call).setOnClickListener {
            if (SystemClock.uptimeMillis() - lastClickTime < CLICK_DELAY) return@setOnClickListener
            lastClickTime = SystemClock.uptimeMillis()
            reject()
        }
        if (currentSession != null) {
            val callerID = currentSession!!.callerID
            val person = UserHelper.getUserModelById(callerID)
            // Falls back to the numeric caller ID when no local user record matches.
            view!!.findViewById<TextView>(R.id.text_caller_name).text = person?.fullName ?: currentSession?.callerID?.toString()
            setVisibilityAlsoOnCallTextView()
            // The avatar is requested only for a known user, and a failed load shows the default
            // avatar drawable.
            person?.let {
                Glide.with(activity)
                        .load(person?.thumbnailUrl)
                        .asBitmap()
                        .error(R.drawable.user_def_avatar)
                        .into(view!!.findViewById<RoundedImageView>(R.id.image_caller_avatar))
            }
        }
    }

    override fun onStart() {
        super.onStart()
        startCallNotification()
    }

    private fun setVisibilityAlsoOnCallTextView() {
        // INVISIBLE keeps the label's layout space, and a null opponents list counts as zero, so
        // the label shows only for two or more opponents.
        if ((opponentsIds?.size ?: 0) < 2) view!!.findViewById<TextView>(R.id.text_also_on_call).visibility = View.INVISIBLE
    }

    private fun startCallNotification() {
        ringtonePlayer.play(false)
        // Waits 0 ms, vibrates 1000 ms, then pauses 1000 ms.
        val pattern = longArrayOf(0, 1000, 1000)
        if (vibrator != null && vibrator?.hasVibrator() == true) {
            vibrator?.vibrate(pattern, 1) // repeat the pattern from index 1 until cancelled; -1 would play it only once
        }
    }

    private fun stopCallNotification() {
        ringtonePlayer.stop()
        vibrator?.cancel()
    }


    private fun setDisplayedTypeCall(type: QBRTCTypes.QBConferenceType?) {
        // A null type or any non-video type shows the audio title.
        val isVideoCall = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO == type
        view!!.findViewById<TextView>(R.id.call_type).setText(if (isVideoCall) R.string.VideoCallTitle else R.string.AudioCallTitle)
    }

    override fun onStop() {
        // Stops ringing whenever the fragment leaves the screen, pairing with
        // startCallNotification in onStart.
        stopCallNotification()
        super.onStop()
    }

    private fun accept() {
        // The buttons stay unclickable afterwards, because nothing here sets them clickable again.
        enableButtons(false)
        stopCallNotification()
        backgroundService?.onAcceptCurrentSession()
    }

    private fun reject() {
        enableButtons(false)
        stopCallNotification()
        backgroundService?.onRejectCurrentSession()
    }

    private fun enableButtons(enable: Boolean) {
        view!!.findViewById<TextView>(R.id.button_accept_call).isClickable = enable
        view!!.findViewById<TextView>(R.id.button_reject_call).isClickable = enable
    }

    companion object {
        private val TAG = "IncomeCallFragment"
        private val CLICK_DELAY = TimeUnit.SECONDS.toMillis(2)
    }
}
