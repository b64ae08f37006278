/*
 * Keeps one process-wide record of the messenger's own call state and turns changes in it, and in
 * the phone's cellular call state, into notifications. MyPhoneStateListener is registered when the
 * instance is first created and republishes cellular states on a PublishSubject. During a call,
 * initingCall, connectionWasStarted, callWasStarted and callWasEnded update the shared dialogId
 * and started flags, log analytics events and post CallsEvent values on the default EventBus.
 */
package com.syrera.habar.calls

import android.content.Context
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import com.syrera.habar.HabarApp
import com.syrera.habar.chat.CallsEvent
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.utils.DateUtils
import kotlin.jvm.JvmField
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import rx.subjects.PublishSubject

/**
 * [CallsManager] class. Stores calls states.
 */
class CallsManager private constructor() {
    enum class PhoneEvent {
        STATE_IDLE,
        STATE_RINGING,
        STATE_OFFHOOK,
        STATE_MESSENGER_CALL_OFFHOOK,
        STATE_MESSENGER_CALL_IDLE
    }

    inner class MyPhoneStateListener : PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String?) {
            when (state) {
                TelephonyManager.CALL_STATE_IDLE -> phoneEventsObservable.onNext(PhoneEvent.STATE_IDLE)

                TelephonyManager.CALL_STATE_RINGING -> phoneEventsObservable.onNext(PhoneEvent.STATE_RINGING)

                TelephonyManager.CALL_STATE_OFFHOOK -> phoneEventsObservable.onNext(PhoneEvent.STATE_OFFHOOK)
            }
        }
    }

    private val phoneStateChangeListener = MyPhoneStateListener()
    /**
     * A PublishSubject delivers only to subscribers present when a value is emitted, so a late
     * subscriber does not learn the current state.
     */
    private val phoneEventsObservable = PublishSubject.create<PhoneEvent>()
    fun getPhoneEventsObservable() = phoneEventsObservable

    var dialogId: String? = null
    var connectionStarted = false
    var callStarted = false
    var callStartedAt: Long = 0
    var isAudioCall = false


    var isIncomingCall = false

    private fun bindOnPhoneEvents(context: Context) {
        val telephonyManager = context.getSystemService (Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.listen(phoneStateChangeListener, PhoneStateListener.LISTEN_CALL_STATE)
    }

    /**
     * dialogId is stored first because chatType reads it for the analytics payload. Once
     * callStarted is true, nothing is logged or emitted. Otherwise isIncomingCall chooses
     * CALL_INCOMING over CALL_INITED, and STATE_RINGING goes out on the same subject as cellular
     * ringing.
     */
    fun initingCall(dialogId :String?) {
        this.dialogId = dialogId

        if (!callStarted) {
            val params = JSONObject()
            params.put("Тип звонка", callType)
            params.put("Тип чата", chatType )
            val eventName = if (isIncomingCall)
                AnalyticsService.Companion.EventsNames.CALL_INCOMING
            else AnalyticsService.Companion.EventsNames.CALL_INITED
            AnalyticsService.logEvent(eventName.eventName, params)
            phoneEventsObservable.onNext(PhoneEvent.STATE_RINGING)
        }

    }

    fun connectionWasStarted(dialogId: String) {
        this.dialogId = dialogId
        connectionStarted = true
    }

    /**
     * CALL_STARTED is logged only on the first transition to started, while CALL_ACCEPTED is
     * posted on every call of this method.
     */
    fun callWasStarted() {
        if (!callStarted) {
            val params = JSONObject()
            params.put("Тип звонка", callType)
            params.put("Тип чата", chatType )
            AnalyticsService.logEvent(AnalyticsService.Companion.EventsNames.CALL_STARTED.eventName, params)
        }
        callStarted = true
        EventBus.getDefault().post(CallsEvent(CallsEvent.CallType.CALL_ACCEPTED))
    }

    /**
     * The ended event and its duration, measured from callStartedAt, are logged only if the call
     * had started. dialogId becomes an empty string rather than null, and isAudioCall and
     * isIncomingCall keep their values.
     */
    fun callWasEnded() {
        if (callStarted) {
            val params = JSONObject()
            params.put("Тип звонка", callType)
            params.put("Тип чата", chatType )
            params.put("Длительность", DateUtils.getDuration(callStartedAt))
            AnalyticsService.logEvent(AnalyticsService.Companion.EventsNames.CALL_ENDED.eventName, params)
        }
        phoneEventsObservable.onNext(PhoneEvent.STATE_IDLE)
        dialogId = ""
        callStarted = false
        connectionStarted = false
        EventBus.getDefault().post(CallsEvent(CallsEvent.CallType.END_CALL))
    }

    fun needReturnToCall() {
        EventBus.getDefault().post(CallsEvent(CallsEvent.CallType.RETURN_TO_CALL))
    }

    /**
     * True only while a connection is up and the new call differs in type or dialog. With an audio
     * call in dialog a, a new audio call in a gives false, while a video call in a or an audio
     * call in b gives true.
     */
    fun isOtherCallStarted(isNewCallAudio: Boolean, newCallDialogId: String): Boolean {
        return connectionStarted && (isNewCallAudio != isAudioCall || dialogId != newCallDialogId)
    }

    private val callType: String
        get() = if (isAudioCall) "Аудио" else "Видео"

    private val chatType: String
        get() = AnalyticsService.getChatType(dialogId)


    companion object {
        val TAG = "#HABAR " + CallsManager::class.java.simpleName
        @JvmField protected var instance: CallsManager? = null
        // Created on first use, and that same call registers the phone listener with the
        // application context, so each instance binds it once.
        fun getInstance(): CallsManager {
            if (instance == null) {
                instance = CallsManager()
                // Binds on phone events
                instance!!.bindOnPhoneEvents(HabarApp.getInstance())
            }
            return instance!!
        }
    }

}
