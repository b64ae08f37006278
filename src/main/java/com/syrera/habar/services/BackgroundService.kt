/*
 * Runs one QuickBlox WebRTC call as an Android service. onStartCommand reads the call extras in
 * initFields, reuses the session held by WebRtcSessionManager or creates an outgoing one, and
 * registers this object as session, signaling, video-track and proximity listener. It then posts
 * an ongoing notification and opens VideoCallActivity. Library callbacks update lastStatus, post
 * EventBus events, drive callsManager's call state and refresh a per-second call timer in the
 * notification. Bound clients use LocalBinder to accept, reject, hang up, switch audio or video
 * and register callbacks, and once the session closes the service stops itself and onDestroy
 * releases everything it registered.
 */
package com.syrera.habar.services

import android.annotation.SuppressLint
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import android.preference.PreferenceManager
import android.support.v4.app.NotificationCompat
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import com.syrera.habar.R
import com.syrera.habar.base.models.CallMessage
import com.syrera.habar.calls.CallsManager
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.MessageHelper
import com.syrera.habar.database.UserHelper
import com.syrera.habar.chat.managers.DialogsManager
import com.syrera.habar.events.BackgroundOpponentView
import com.syrera.habar.events.LocalVideoTrackReceive
import com.syrera.habar.events.OnAcceptSession
import com.syrera.habar.events.OnCallIntent
import com.syrera.habar.events.OnCloseSession
import com.syrera.habar.events.OnNeedCallIntent
import com.syrera.habar.events.ProgressBarForOpponentGone
import com.syrera.habar.events.RemoteVideoTrackReceive
import com.syrera.habar.events.StatusForOpponent
import com.syrera.habar.extensions.getNotificationManager as getContextNotificationManager
import com.syrera.habar.extensions.getLastUserUpdate
import com.syrera.habar.extensions.sendMessageByJoin
import com.syrera.habar.extensions.toJson
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.Toaster
import com.syrera.habar.utils.extensions.getMax
import com.syrera.habar.utils.qb.PushNotificationSender
import com.syrera.habar.utils.qb.RingtonePlayer
import com.syrera.habar.utils.qb.SettingsUtil
import com.syrera.habar.utils.qb.UsersUtils
import com.syrera.habar.utils.qb.WebRtcSessionManager
import com.syrera.habar.videocall.VideoCallActivity
import com.crashlytics.android.Crashlytics
import com.quickblox.chat.QBChatService
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.users.model.QBUser
import com.quickblox.videochat.webrtc.AppRTCAudioManager
import com.quickblox.videochat.webrtc.BaseSession
import com.quickblox.videochat.webrtc.QBRTCClient
import com.quickblox.videochat.webrtc.QBRTCConfig
import com.quickblox.videochat.webrtc.QBRTCSession
import com.quickblox.videochat.webrtc.QBRTCTypes
import com.quickblox.videochat.webrtc.QBSignalingSpec
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionConnectionCallbacks
import com.quickblox.videochat.webrtc.callbacks.QBRTCSignalingCallback
import com.quickblox.videochat.webrtc.exception.QBRTCSignalException
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jivesoftware.smack.AbstractConnectionListener
import org.webrtc.CameraVideoCapturer
import rx.Observable
import rx.Subscription
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit

class BackgroundService : Service(), QBRTCClientSessionCallbacks, QBRTCSessionConnectionCallbacks, QBRTCSignalingCallback, QBRTCClientVideoTracksCallbacks<QBRTCSession>, SensorEventListener {
    /**
     * Process-wide call state shared with other code; this service reads and writes its
     * isIncomingCall, isAudioCall, dialogId, callStarted and callStartedAt.
     */
    private val callsManager: CallsManager = CallsManager.getInstance()
    lateinit var currentUser: QBUser
    /**
     * Set only when initFields fails at its first step, so onDestroy returns before it touches
     * lateinit fields such as sensorManager and opponentsId, which were never assigned.
     */
    private var isForceStopping: Boolean = false
    var isSessionClosed: Boolean = false
    /**
     * Wall-clock deadline in milliseconds, set by connectionClosedOnError. While it is still 0.0,
     * any reconnectingIn before the call starts hangs up at once, because 0 is below the current
     * time.
     */
    private var expirationReconnectionTime: Double = 0.0
    var isPeerToPeerCall = false
    private var intent: Intent? = null
    private var dialogId: String? = null
    private var subscriptions: MutableList<Subscription> = ArrayList()
    private val notificationManager: NotificationManager by lazy { getContextNotificationManager() }
    /**
     * Ids collected in onCallAcceptByUser; onDestroy subtracts them from opponentsId so the
     * summary message splits callees into answered and not answered.
     */
    private var usersAnswered: MutableList<Int> = ArrayList()
    /**
     * Set true when a remote user accepts and cleared by hangUpCurrentSession.
     */
    var needRestore: Boolean = false
    var callAccepted: Boolean = false
    /**
     * Mirrors the last status posted as StatusForOpponent, starting with the connecting text after
     * a successful start, so a reader of this field gets the latest status without waiting for the
     * next event.
     */
    var lastStatus: String? = null
    /**
     * Built in showNotify and reused by the per-second timer, which rewrites its content text and
     * reposts it under the same notification id 2.
     */
    private var notifBuilder: NotificationCompat.Builder? = null
    private var audioManager: AppRTCAudioManager? = null
    var isCurrentCameraFront = true
    /**
     * Whether the earpiece was the selected device during the call; a wired-headset unplug
     * switches back to this device. It starts true for audio calls.
     */
    private var previousDeviceEarPiece = false
    private var headsetPlugged = false
    /**
     * Starts as the current user's id; when this service creates a new session, it becomes that
     * session's caller id, or 0 if the session is null.
     */
    var userIDFullScreen: Int = 0
    /**
     * Becomes true on the first onConnectedToUser; onDestroy removes the video connection callback
     * only when it is true.
     */
    var connectionEstablished = false
    var isRemoteShown: Boolean = false
    private var currentCallStateCallbackList: ArrayList<CurrentCallStateCallback> = ArrayList()
    private var sessionUserCallback: QBRTCSessionUserCallback? = null
    private var rtcClient: QBRTCClient? = null
    private var connectionListener: AbstractConnectionListener? = null
    private lateinit var sharedPref: SharedPreferences
    lateinit var opponentsId: List<Int>
    var currentSession: QBRTCSession? = null
    var isVideoCall: Boolean = false
    private lateinit var sensorManager: SensorManager
    private var rosterSubscription : Subscription? = null
    private var binder : IBinder = LocalBinder()
    var ringtonePlayer: RingtonePlayer? = null
    /**
     * Video tracks keyed by user id, filled by the local and remote track callbacks and cleared
     * per user in group video calls when that user's connection closes.
     */
    var opponentsVideoTrack = SparseArray<QBRTCVideoTrack>()
    /**
     * Computed once on first access and cached, so later changes to currentSession are not
     * reflected, and an access while currentSession is null leaves it empty for the service's
     * lifetime. The result maps each opponent id to a user, filled from the local user store
     * through UsersUtils.
     */
    val opponents: SparseArray<QBUser> by lazy {
        currentSession?.let {
            UsersUtils.getListAllUsersFromIds(
                    UserHelper.getUsersByIds(it.opponents.orEmpty()).toList(),
                    it.opponents.orEmpty())
                    .apply {
                        // The caller is always added; a caller missing from the local store gets a
                        // placeholder user whose full name is the id as text, for example "42".
                        put(it.callerID, UserHelper.getUserById(it.callerID) ?: QBUser(it.callerID).apply {
                            fullName = it.callerID.toString()
                        })
                        // The current user is listed only for outgoing group calls, so the
                        // notification's name list includes them alongside the callees.
                        if (!callsManager.isIncomingCall && !isPeerToPeerCall) {
                            append(currentUser.id, currentUser)
                        }
                    }
        } ?: SparseArray()
    }
    /**
     * Handler and task supplied from outside through the setters below; startIncomeCallTimer posts
     * the task and stopIncomeCallTimer removes it.
     */
    private var showIncomingCallWindowTaskHandler: Handler? = null
    private var showIncomingCallWindowTask: Runnable? = null
    private var onChangeDynamicCallback: OnChangeDynamicToggle? = null
    private var pm: PowerManager? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Guards addTCClientConnectionCallback so repeated video initialisation registers this
     * listener once; onDestroy resets it after a connected video call.
     */
    private var allCallbacksInit: Boolean = false
    private var sessionManager: WebRtcSessionManager = WebRtcSessionManager


    fun getCallsManager(): CallsManager {
        return callsManager
    }

    fun setDialogId(dialogId: String?) {
        this.dialogId = dialogId
    }

    /**
     * An explicitly set id wins; otherwise the id comes from the session's userInfo under
     * DIALOG_ID_KEY, and it is null when neither exists.
     */
    fun getDialogId(): String? {
        return dialogId ?: currentSession?.userInfo?.get(DIALOG_ID_KEY)
    }

    private fun setIntent(intent: Intent) {
        this.intent = intent
    }

    fun getIntent(): Intent? {
        return intent
    }


    /**
     * Replies to OnNeedCallIntent with the intent stored by showNotify. This service registers
     * with EventBus only in showNotify, so requests posted before that are not received.
     */
    @Subscribe
    fun onNeedIntent(intent: OnNeedCallIntent) {
        val intentOnCallIntent = OnCallIntent()
        intentOnCallIntent.intent = this.intent
        EventBus.getDefault().post(intentOnCallIntent)
    }

    /**
     * Each start clears isSessionClosed. START_NOT_STICKY keeps the system from recreating the
     * service after it is killed, since the call extras would be gone.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        isSessionClosed = false
        if (initFields(intent)) {
            lastStatus = getString(R.string.TextStatusConnect)
        } else {
            isForceStopping = true
            stopSelf()
        }

        return Service.START_NOT_STICKY
    }

    /**
     * Registers with EventBus, guarded because EventBus throws when the same subscriber registers
     * twice, and builds the activity intent that both the notification and onNeedIntent hand out.
     * It requires currentSession to be non-null, which initFields ensures by calling it after
     * initCurrentSession.
     */
    private fun showNotify() {

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        val opponentsId = ArrayList<Int>()
        opponentsId.add(currentSession!!.callerID)

        val intent = Intent(this, VideoCallActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("KEY_INCOMING_CALL", true)
        intent.putExtra("KEY_INCOMING_CALL_ID", opponentsId)
        // The video flag is taken from the session's conference type, not from the start intent,
        // so a reused incoming session decides it.
        intent.putExtra("KEY_INCOMING_CALL_TYPE", currentSession?.conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO)
        setIntent(intent)

        notifBuilder = NotificationCompat.Builder(this, "MAIN_NOTIFICATION_CHANEL_ID")
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
                .setContentTitle(getString(R.string.HabarCall))
                .setContentIntent(PendingIntent.getActivity(this, 0, this.intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(true)

        // Id 2 is the single call notification: the timer reposts it, and hangUpCurrentSession,
        // onReceiveHangUpFromUser and onDestroy cancel it.
        notificationManager.notify(2, notifBuilder?.build())

    }

    fun getShowIncomingCallWindowTaskHandler(): Handler? {
        return showIncomingCallWindowTaskHandler
    }

    fun setShowIncomingCallWindowTaskHandler(showIncomingCallWindowTaskHandler: Handler?) {
        this.showIncomingCallWindowTaskHandler = showIncomingCallWindowTaskHandler
    }

    fun getShowIncomingCallWindowTask(): Runnable? {
        return showIncomingCallWindowTask
    }

    fun setShowIncomingCallWindowTask(showIncomingCallWindowTask: Runnable?) {
        this.showIncomingCallWindowTask = showIncomingCallWindowTask
    }

    /**
     * Turns the screen off while something is near the proximity sensor. For example, a reading of
     * 0.0 acquires the lock if it is not held, and 5.0 releases it if held.
     */
    @SuppressLint("WakelockTimeout")
    override fun onSensorChanged(event: SensorEvent) {
        val proximityValue = event.values[0]
        val sensor = event.sensor
        if (sensor.type == Sensor.TYPE_PROXIMITY) {
            pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            // Reuse the existing lock so a held one can be released later
            if (wakeLock == null) {
                // Lollipop and later get a proximity screen-off lock; older versions fall back to
                // a bright-screen lock with the same acquire and release logic.
                wakeLock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    pm?.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, TAG)
                } else {
                    @Suppress("DEPRECATION") // Deprecation Suppressed: For backward compatibility with API < 21.
                    pm?.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, TAG)
                }
            }
            // Readings below 1 on the sensor's distance scale count as near.
            if (proximityValue < 1 && wakeLock != null) {
                if (!wakeLock!!.isHeld) {
                    wakeLock?.acquire()
                }
            } else if (wakeLock != null && wakeLock!!.isHeld) {
                wakeLock?.release()
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
    }

    /**
     * Returns false only when no chat user is logged in. Every other path assumes the start intent
     * carries "KEY_INCOMING_CALL_ID" and fails with a null-pointer exception without it. Order
     * matters: the session must exist before initCurrentSession and showNotify, sharedPref before
     * initQBRTCClient, which passes it to SettingsUtil, and initAudioManager after the session,
     * since it reads the conference type.
     */
    private fun initFields(intent: Intent): Boolean {
        currentUser = QBChatService.getInstance().user ?: return false.also {
            Log.e(TAG, "no QB User, stopping call service")
        }
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)
        callsManager.isIncomingCall = intent.getBooleanExtra("KEY_INCOMING_CALL", false)
        isVideoCall = intent.getBooleanExtra("KEY_INCOMING_CALL_TYPE", false)
        opponentsId = intent.extras!!.getIntegerArrayList("KEY_INCOMING_CALL_ID")!!
        dialogId = intent.extras!!.getString("KEY_DIALOG_ID")
        // An empty string stands in for a missing dialog id, because callsManager takes a non-null
        // value.
        callsManager.dialogId = getDialogId() ?: ""
        currentUser = QBChatService.getInstance().user
        userIDFullScreen = currentUser.id

        callsManager.isAudioCall = !isVideoCall
        // A session already held by WebRtcSessionManager is reused as is. Otherwise this is
        // treated as a new outgoing call: a session of the requested type is created with the
        // callee ids, shared through the manager, and a push message goes to the callees with the
        // caller id.
        if (!currentSessionExist()) {
            currentSession = QBRTCClient.getInstance(applicationContext).createNewSessionWithOpponents(opponentsId,
                    if (isVideoCall) QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO else QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO)
            userIDFullScreen = currentSession?.callerID ?: 0
            sessionManager.currentSession = currentSession
            PushNotificationSender.sendPushMessage(opponentsId, currentSession!!.callerID)
        }

        initCurrentSession(currentSession)

        sharedPref = PreferenceManager.getDefaultSharedPreferences(this)

        initQBRTCClient()
        initAudioManager()
        // Exactly one opponent makes the call peer-to-peer, which changes the notification text,
        // the opponents map and how video tracks are kept.
        isPeerToPeerCall = currentSession?.opponents?.size == 1
        ringtonePlayer = RingtonePlayer(this, R.raw.beep)

        showNotify()
        // Builds the same extras as showNotify's intent, this time for launching the call screen
        // immediately.
        val opponentsId = ArrayList<Int>()
        opponentsId.add(currentSession!!.callerID)

        val callIntent = Intent(this, VideoCallActivity::class.java)
        callIntent.apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("KEY_INCOMING_CALL", true)
            putExtra("KEY_INCOMING_CALL_ID", opponentsId)
            putExtra("KEY_INCOMING_CALL_TYPE", currentSession?.conferenceType == QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO)
        }

        // A start from the app's root screen also clears the existing task, so the call screen
        // opens in a fresh task.
        if(intent.getBooleanExtra("KEY_IS_ROOT", false)) {
            callIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }

        if (isVideoCall) {
            initCallbacksForVideo()
        }


        // For incoming calls, the caller's last chat activity is polled every second, and more
        // than 5 seconds of inactivity ends the call. Example: a reading of 6 hangs up, while 3
        // keeps waiting. Accepting, rejecting, a remote accept and onDestroy unsubscribe it. An
        // error is logged to Crashlytics and, by Rx rules, ends the polling.
        if (callsManager.isIncomingCall) {
            rosterSubscription =Observable
                    .interval(1, TimeUnit.SECONDS)
                    .filter { currentSession != null }
                    .map { currentSession?.callerID ?: -1 }
                    .map { QBChatService.getInstance().getLastUserActivity(it) }
                    .subscribe({ secondsSinceLastActivity ->
                        if (secondsSinceLastActivity > 5) {
                            hangUpCurrentSession()
                        }
                    }, { e -> Crashlytics.logException(e) })

        }

        // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK, which both flag
        // variants above include.
        startActivity(callIntent)

        return true
    }

    /**
     * Adds the video-track listener on every call, but adds the connection callback only once
     * until onDestroy resets allCallbacksInit.
     */
    private fun initCallbacksForVideo() {
        initVideoTrackSListener()
        if (!allCallbacksInit) {
            addTCClientConnectionCallback(this)
            allCallbacksInit = true
        }
    }

    private fun initVideoTrackSListener() {
        currentSession?.addVideoTrackCallbacksListener(this)
    }

    private fun removeVideoTrackSListener() {
        currentSession?.removeVideoTrackCallbacksListener(this)
    }

    /**
     * The state listener records, only while callsManager reports the call as started, whether the
     * earpiece or the speaker is active. The headset listener uses that record on unplug and
     * passes the plugged state to the dynamic-toggle callback. With no toggle callback registered,
     * plug events only update headsetPlugged.
     */
    private fun initAudioManager() {
        Log.d(TAG, "init audio manager")
        audioManager = AppRTCAudioManager.create(this, AppRTCAudioManager.OnAudioManagerStateListener {
            if (callsManager.callStarted) {
                if (audioManager?.selectedAudioDevice == AppRTCAudioManager.AudioDevice.EARPIECE) {
                    previousDeviceEarPiece = true
                } else if (audioManager?.selectedAudioDevice == AppRTCAudioManager.AudioDevice.SPEAKER_PHONE) {
                    previousDeviceEarPiece = false
                }
            }
        })
        // Recomputes isVideoCall from the session, overriding the start intent's flag when the two
        // differ.
        isVideoCall = QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO == currentSession?.conferenceType

        if (isVideoCall) {
            audioManager?.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE)
        } else {
            audioManager?.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE)
            previousDeviceEarPiece = true
        }
        audioManager?.setOnWiredHeadsetStateListener(AppRTCAudioManager.OnWiredHeadsetStateListener { plugged, _ ->
            headsetPlugged = plugged
            onChangeDynamicCallback?.let { dynamicEnableCallback ->
                if (!plugged) {
                    showToastAfterHeadsetPlugged = false
                    // On unplug, the device used before the headset returns after
                    // setAudioDeviceDelayed's 500 ms delay.
                    if (previousDeviceEarPiece) {
                        setAudioDeviceDelayed(AppRTCAudioManager.AudioDevice.EARPIECE)
                    } else {
                        setAudioDeviceDelayed(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE)
                    }
                }
                dynamicEnableCallback.enableDynamicToggle(plugged, previousDeviceEarPiece)
            }
        })
        // init runs after both listeners are attached, so the first device and headset reports
        // reach them.
        audioManager?.init()
    }

    private var showToastAfterHeadsetPlugged = true

    /**
     * Handler() binds to the calling thread's looper; the device switch runs 500 ms later and
     * raises showToastAfterHeadsetPlugged again.
     */
    private fun setAudioDeviceDelayed(audioDevice: AppRTCAudioManager.AudioDevice?) {
        Handler().postDelayed({
            showToastAfterHeadsetPlugged = true
            audioManager?.setAudioDevice(audioDevice)
        }, 500)
    }


    /**
     * Besides answering, it overwrites currentSession with the manager's session, null included.
     */
    private fun currentSessionExist(): Boolean {
        currentSession = sessionManager.currentSession
        return currentSession != null
    }

    /**
     * Of the camera events, only a freeze is acted on, by hanging up. The connection listener arms
     * a reconnection deadline on error, and each reconnect attempt before the call starts hangs up
     * once that deadline has passed. Example: a 10-second preference with an error at time T means
     * attempts at T+4 s keep the call and one at T+12 s ends it.
     */
    private fun initQBRTCClient() {
        rtcClient = QBRTCClient.getInstance(this)
        rtcClient?.setCameraErrorHandler(object : CameraVideoCapturer.CameraEventsHandler {
            override fun onCameraError(s: String) {

            }

            override fun onCameraDisconnected() {

            }

            override fun onCameraFreezed(s: String) {
                hangUpCurrentSession()
            }

            override fun onCameraOpening(s: String) {

            }

            override fun onFirstFrameAvailable() {

            }

            override fun onCameraClosed() {

            }
        })


        // Process-wide WebRTC settings, applied every time the service starts a call; group calls
        // are capped at 6 opponents.
        QBRTCConfig.setMaxOpponentsCount(6)
        SettingsUtil.setSettingsStrategy(opponentsId, sharedPref, this)
        SettingsUtil.configRTCTimers(this)
        QBRTCConfig.setDebugEnabled(true)
        // Registering with the client is what delivers onReceiveNewSession; prepareToProcessCalls
        // lets the client start handling incoming signaling.
        rtcClient?.addSessionCallbacksListener(this)
        rtcClient?.prepareToProcessCalls()
        connectionListener = object : AbstractConnectionListener() {
            override fun connectionClosedOnError(e: Exception?) {
                Toaster.shortToast(R.string.ConnectionWasLost)
                setExpirationReconnectionTime()
            }

            override fun reconnectionSuccessful() {
                Toaster.shortToast(R.string.ConnectionWasLost)
            }

            override fun reconnectingIn(seconds: Int) {
                Log.i(TAG, "reconnectingIn $seconds")
                if (!callsManager.callStarted) {
                    hangUpAfterLongReconnection()
                }
            }
        }
        QBChatService.getInstance().addConnectionListener(connectionListener)
    }

    override fun onBind(intent: Intent): IBinder? {
        return binder
    }

    /**
     * Gives bound components in the same process direct access to this service instance.
     */
    inner class LocalBinder : Binder() {
        fun getService() : BackgroundService {
            return this@BackgroundService
        }
    }

    /**
     * Ends both the service's session and the manager's session, so a session held only by the
     * manager is ended too. It then resets callsManager and the accept flags and removes
     * notification 2. The service itself stops later, in onSessionClosed.
     */
    fun hangUpCurrentSession() {
        ringtonePlayer?.stop()
        currentSession?.hangUp(HashMap<String, String>())
        var session = sessionManager.currentSession
        session?.hangUp(HashMap<String, String>())
        callsManager.callWasEnded()
        needRestore = false
        callAccepted = false
        notificationManager.cancel(2)
    }

    /**
     * A null session is ignored; otherwise this service subscribes to its session and signaling
     * events and tells callsManager a call is starting for the dialog.
     */
    private fun initCurrentSession(session: QBRTCSession?) {
        Log.d(TAG, "initing current session with dialogId ${getDialogId()}")
        if (session != null) {
            currentSession = session
            currentSession?.addSessionCallbacksListener(this)
            currentSession?.addSignalingCallback(this)
            callsManager.initingCall(getDialogId())
        }
    }

    /**
     * Fires for each user the session connects to, so in group calls it runs once per connected
     * participant.
     */
    override fun onConnectedToUser(qbrtcSession: QBRTCSession, userId: Int?) {
        connectionEstablished = true
        setStatusForOpponent(getString(R.string.text_status_connected))
        notifyCallStateListenersCallStarted()
        if (callsManager.isIncomingCall) {
            stopIncomeCallTimer()
        }
    }

    /**
     * Marks the start time, notifies callsManager and the registered callbacks, then builds the
     * notification line. Group calls list a fixed first entry followed by each opponent's full
     * name. Peer-to-peer calls show the first opponent whose id is not the current user, falling
     * back to index 0.
     */
    private fun notifyCallStateListenersCallStarted() {
        callsManager.callStartedAt = SystemClock.elapsedRealtime()
        callsManager.callWasStarted()
        for (callback in currentCallStateCallbackList) {
            callback.onCallStarted()
        }
        val contentText: String
        if (!isPeerToPeerCall) {
            val userNames = ArrayList<String?>()
            userNames.add("\u0412\u044b")
            val opponents = this.opponents
            val max = opponents.getMax()
            // Indices run from 0 through the value returned by getMax, and each is mapped to a
            // user through keyAt.
            for (i in 0..max) {
                val user = opponents.get(opponents.keyAt(i))
                userNames.add(user.fullName)
            }
            contentText = TextUtils.join(", ", userNames)
        } else {
            val opponentKey = (0 until opponents.size()).map { opponents.keyAt(it) }
                    .firstOrNull { it != currentUser.id } ?: opponents.keyAt(0)
            val opponent = opponents.get(opponentKey)!!
            contentText = opponent.fullName
        }

        // Ticks on Rx's default computation scheduler and formats elapsed time as mm:ss. Example:
        // 125 seconds gives 125/60 = 2 and 125%60 = 5, so "02:05". onDestroy unsubscribes it.
        subscriptions.add(Observable.interval(1, TimeUnit.SECONDS)
                .subscribe { val elapsedSeconds = (SystemClock.elapsedRealtime() - callsManager.callStartedAt) / 1000
                    val time = String.format(Locale.getDefault(), "%02d:%02d", elapsedSeconds / 60, elapsedSeconds % 60)
                    notifBuilder?.setContentText(contentText + " " + time)
                    notificationManager.notify(2, notifBuilder?.build())
                })
    }

    private fun stopIncomeCallTimer() {
        showIncomingCallWindowTaskHandler?.removeCallbacks(showIncomingCallWindowTask)
    }

    /**
     * While a call is active, any further incoming session is rejected; when none is current, the
     * new session is left untouched here.
     */
    override fun onReceiveNewSession(newSession: QBRTCSession) {
        if (currentSession != null) {
            newSession.rejectCall(null)
        }
    }

    /**
     * postAtTime counts on the uptime clock, so a time of 0 runs the task as soon as the handler
     * is free.
     */
    private fun startIncomeCallTimer(time: Long) {
        showIncomingCallWindowTaskHandler?.postAtTime(showIncomingCallWindowTask, SystemClock.uptimeMillis() + time)
    }

    /**
     * A hang-up from the caller ends this side too; hang-ups from other participants are only
     * forwarded. The notification is removed in both cases, even for another session.
     */
    override fun onReceiveHangUpFromUser(session: QBRTCSession, userId: Int?, userInfo: MutableMap<String, String>?) {
        if (session == currentSession) {
            if (userId == session.callerID) {
                hangUpCurrentSession()
            }
            sessionUserCallback?.onReceiveHangUpFromUser(session, userId)
        }
        notificationManager.cancel(2)
    }

    /**
     * A participant's inactivity runs the incoming-window task immediately.
     */
    override fun onUserNoActions(qbrtcSession: QBRTCSession, userId: Int?) {
        startIncomeCallTimer(0)
    }

    /**
     * Only the current session triggers teardown. releaseCurrentSession nulls currentSession
     * before stopSelf, so the hangUp in onDestroy has no session left to act on.
     */
    override fun onSessionClosed(session: QBRTCSession) {
        if (session == currentSession) {
            audioManager?.close()
            releaseCurrentSession()
            EventBus.getDefault().post(OnCloseSession())

            isSessionClosed = true
            stopSelf()
        }
    }

    /**
     * Detaches this service from the session and the client and marks the call ended in
     * callsManager.
     */
    private fun releaseCurrentSession() {
        callsManager.callWasEnded()
        currentSession?.removeSessionCallbacksListener(this)
        currentSession?.removeSignalingCallback(this)
        rtcClient?.removeSessionsCallbacksListener(this)
        currentSession = null
    }

    /**
     * Stops session events at the start of closing, then tells the call-state callbacks the call
     * stopped.
     */
    override fun onSessionStartClose(session: QBRTCSession) {
        if (session == currentSession) {
            session.removeSessionCallbacksListener(this)
            notifyCallStateListenersCallStopped()
        }
    }

    private fun notifyCallStateListenersCallStopped() {
        for (callback in currentCallStateCallbackList) {
            callback.onCallStopped()
        }

    }

    private fun addTCClientConnectionCallback(clientConnectionCallbacks: QBRTCSessionConnectionCallbacks) {
        currentSession?.addSessionCallbacksListener(clientConnectionCallbacks)
    }

    private fun removeRTCClientConnectionCallback(clientConnectionCallbacks: QBRTCSessionConnectionCallbacks) {
        currentSession?.removeSessionCallbacksListener(clientConnectionCallbacks)
    }

    fun removeOnChangeDynamicToggle() {
        onChangeDynamicCallback = null
    }

    override fun onErrorSendingPacket(qbSignalCMD: QBSignalingSpec.QBSignalCMD, integer: Int?, qbrtcSignalException: QBRTCSignalException) {

    }

    override fun onStateChanged(session: QBRTCSession?, state: BaseSession.QBRTCSessionState?) {

    }

    override fun onSuccessSendingPacket(qbSignalCMD: QBSignalingSpec.QBSignalCMD, integer: Int?) {

    }

    fun onSetAudioEnabled(isAudioEnabled: Boolean) {
        currentSession?.mediaStreamManager?.setAudioEnabled(isAudioEnabled)
    }

    fun onSetVideoEnabled(isNeedEnableCam: Boolean) {
        currentSession?.mediaStreamManager?.setVideoEnabled(isNeedEnableCam)
    }

    /**
     * Wired headset or earpiece moves the call to the speaker; any other state, including no audio
     * manager, selects the earpiece.
     */
    fun onSwitchAudio() {
        if (audioManager?.selectedAudioDevice == AppRTCAudioManager.AudioDevice.WIRED_HEADSET ||
                audioManager?.selectedAudioDevice == AppRTCAudioManager.AudioDevice.EARPIECE) {
            audioManager?.setAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE)
        } else {
            audioManager?.setAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE)
        }
    }

    fun onHangUpCurrentSession() {
        hangUpCurrentSession()
    }

    /**
     * Stops the caller watch and records the start time before accepting; with no session, only
     * the flags and start time change.
     */
    fun onAcceptCurrentSession() {

        rosterSubscription?.unsubscribe()

        callAccepted = true
        callsManager.callStartedAt = SystemClock.elapsedRealtime()
        if (currentSession != null) {
            // The call is answered before its screen is built, so the screen finds it accepted.
            currentSession?.acceptCall(HashMap<String, String>())
            EventBus.getDefault().post(OnAcceptSession())
        }
    }

    fun rejectCurrentSession() {
        currentSession?.rejectCall(HashMap<String, String>())
    }

    /**
     * For outgoing calls, a summary message of who answered is sent and saved in the call's
     * dialog. Example: callees [5, 7, 9] with usersAnswered [7] produce CallMessage([7], [5, 9],
     * isVideoCall). Listeners, subscriptions, the notification, the sensor and the wake lock are
     * then released.
     */
    override fun onDestroy() {
        if(isForceStopping) {
            isForceStopping = false
            return
        }

        currentSession?.hangUp(HashMap<String, String>())
        if (!callsManager.isIncomingCall) {
            val chatMessage = QBChatMessage().apply {
                setProperty("lastUserUpdate", getLastUserUpdate())
                senderId = SharedPrefsHelper.getInstance().qbUser!!.id
                setProperty(PROPERTY_SAVE_TO_HISTORY, "1") // Save a message to history
                dateSent = System.currentTimeMillis() / 1000
                isMarkable = true
                dialogId = this@BackgroundService.getDialogId()
            }
            (opponentsId as MutableList<Int>).removeAll(usersAnswered)
            val messageSystemInfo = CallMessage(usersAnswered, opponentsId, isVideoCall).toJson()
            chatMessage.setProperty("KEY_MESSAGE_SYSTEM_INFO", messageSystemInfo)
            chatMessage.body = "%KEY_MESSAGE_SYSTEM_INFO%=$messageSystemInfo"

            // Requires a dialog id. The message is sent through the dialog, set as its last
            // message, saved locally, and the saved result is passed to DialogsManager.
            ChatHelper.getDialogById(getDialogId()!!)
                    .doOnNext { it.sendMessageByJoin(chatMessage) }
                    .doOnNext { ChatHelper.updateDialogLastMessage(getDialogId()!!, chatMessage) }
                    .flatMap { MessageHelper.save(chatMessage) }
                    .subscribe({DialogsManager.getInstance().notifyNewMessageSend(it)}, {it.printStackTrace()})
        }
        QBChatService.getInstance().removeConnectionListener(connectionListener)
        if (isVideoCall) {
            if (connectionEstablished) {
                removeRTCClientConnectionCallback(this)
                sessionUserCallback = null
                allCallbacksInit = false
            } else {
                Log.d(TAG, "We are in dialing process yet!")
            }
            removeVideoTrackSListener()
        }

        subscriptions.forEach {
            it.unsubscribe()
        }
        rosterSubscription?.unsubscribe()
        notificationManager.cancel(2)
        EventBus.getDefault().unregister(this)
        sensorManager.unregisterListener(this)
        // WakeLock.release throws when the lock is not held, which is the usual case once the
        // phone has moved away from the face.
        try {
            wakeLock?.release()
        } catch(e: Exception) {

        }

        super.onDestroy()
    }

    /**
     * Only group calls keep the local track, stored under the current user's id beside the remote
     * tracks.
     */
    override fun onLocalVideoTrackReceive(qbrtcSession: QBRTCSession, videoTrack: QBRTCVideoTrack) {
        val currentUserId = QBChatService.getInstance().user.id
        if (!isPeerToPeerCall) {
            opponentsVideoTrack.put(currentUserId!!, videoTrack)
            EventBus.getDefault().post(LocalVideoTrackReceive(currentUserId))
        }
    }

    /**
     * Stores or replaces the remote user's track, then posts that user's id for the views.
     */
    override fun onRemoteVideoTrackReceive(session: QBRTCSession, videoTrack: QBRTCVideoTrack, userId: Int?) {
        opponentsVideoTrack.put(userId!!, videoTrack)
        EventBus.getDefault().post(RemoteVideoTrackReceive(userId))

        Log.e(TAG, "Got video track for $userId")
    }

    override fun onStartConnectToUser(qbrtcSession: QBRTCSession, userId: Int?) {
        callsManager.connectionWasStarted(getDialogId() ?: "")
        setStatusForOpponent(getString(R.string.TextStatusChecking))
    }

    /**
     * In group video calls, the closed user's track is dropped and a BackgroundOpponentView event
     * is posted for that user.
     */
    override fun onConnectionClosedForUser(qbrtcSession: QBRTCSession, userId: Int?) {
        setStatusForOpponent(getString(R.string.TextStatusClosed))

        if (!isPeerToPeerCall && isVideoCall) {
            opponentsVideoTrack.remove(userId!!)
            EventBus.getDefault().post(BackgroundOpponentView(userId))
        }
    }

    override fun onDisconnectedFromUser(qbrtcSession: QBRTCSession, userId: Int?) {
        setStatusForOpponent(getString(R.string.TextStatusDisconnected))
    }

    override fun onDisconnectedTimeoutFromUser(qbrtcSession: QBRTCSession, userId: Int?) {
        setStatusForOpponent(getString(R.string.TextStatusTimeOut))
    }

    override fun onConnectionFailedWithUser(qbrtcSession: QBRTCSession, userId: Int?) {
        setStatusForOpponent(getString(R.string.CaptionError))
    }

    /**
     * Ignores other sessions; for the current one it hides that user's progress indicator, sets
     * the no-answer status, forwards to sessionUserCallback and stops the ringtone.
     */
    override fun onUserNotAnswer(session: QBRTCSession, userId: Int?) {
        if (session != currentSession) {
            return
        }

        setProgressBarForOpponentGone(userId!!)

        setStatusForOpponent(getString(R.string.TextStatusNoAnswer))
        if (session != currentSession) {
            return
        }
        sessionUserCallback?.onUserNotAnswer(session, userId)
        ringtonePlayer?.stop()
    }

    /**
     * Stops the caller watch, forwards the rejection and stops the ringtone before posting the
     * rejected status.
     */
    override fun onCallRejectByUser(session: QBRTCSession, userId: Int?, userInfo: MutableMap<String, String>?) {
        if (session != currentSession) {
            return
        }

        rosterSubscription?.unsubscribe()

        if (session != currentSession) {
            return
        }
        sessionUserCallback?.onCallRejectByUser(session, userId, userInfo)
        ringtonePlayer?.stop()
        setStatusForOpponent(getString(R.string.TextStatusRejected))
    }

    /**
     * Records the answering user for onDestroy's summary message and sets needRestore and
     * callAccepted.
     */
    override fun onCallAcceptByUser(session: QBRTCSession, userId: Int, userInfo: MutableMap<String, String>?) {
        if (session != currentSession) {
            return
        }

        rosterSubscription?.unsubscribe()

        usersAnswered.add(userId)

        if (session != currentSession) {
            return
        }
        sessionUserCallback?.onCallAcceptByUser(session, userId, userInfo)
        ringtonePlayer?.stop()
        setStatusForOpponent(getString(R.string.Accepted))
        needRestore = true
        callAccepted = true
    }

    /**
     * The single path for status changes, keeping lastStatus and the posted StatusForOpponent
     * event in step.
     */
    fun  setStatusForOpponent(status: String) {
        lastStatus = status
        EventBus.getDefault().post(StatusForOpponent(status))
    }

    private fun setProgressBarForOpponentGone(userId: Int) {
        EventBus.getDefault().post(ProgressBarForOpponentGone(userId))
    }

    fun onRejectCurrentSession() {
        rejectCurrentSession()
    }

    fun addCurrentCallStateCallback(currentCallStateCallback: CurrentCallStateCallback) {
        currentCallStateCallbackList.add(currentCallStateCallback)
    }

    fun removeCurrentCallStateCallback(currentCallStateCallback: CurrentCallStateCallback) {
        currentCallStateCallbackList.remove(currentCallStateCallback)
    }

    /**
     * Only one toggle callback is kept, so adding one replaces the previous one; it receives the
     * current headset state immediately.
     */
    fun addOnChangeDynamicToggle(onChangeDynamicCallback: OnChangeDynamicToggle) {
        this.onChangeDynamicCallback = onChangeDynamicCallback
        sendHeadsetState()
    }

    private fun sendHeadsetState() {
        // The immediate headset report is sent only for incoming calls; outgoing calls get updates
        // only from later plug events.
        if (callsManager.isIncomingCall) {
            onChangeDynamicCallback?.enableDynamicToggle(headsetPlugged, previousDeviceEarPiece)
        }
    }

    /**
     * The preference holds seconds; for example, 30 gives 30 × 1000 = 30000 ms added to the
     * current time.
     */
    private fun setExpirationReconnectionTime() {
        val timeOutReconnection = 1000 * SettingsUtil.getPreferenceInt(sharedPref, this,
                R.string.pref_disconnect_time_interval_key, R.string.pref_disconnect_time_interval_default_value)
        expirationReconnectionTime = (System.currentTimeMillis() + timeOutReconnection).toDouble()
    }

    private fun hangUpAfterLongReconnection() {
        if (expirationReconnectionTime < System.currentTimeMillis()) {
            hangUpCurrentSession()
        }
    }

    /**
     * Receives the per-user session results that this service forwards after filtering them to the
     * current session.
     */
    interface QBRTCSessionUserCallback {
        fun onCallRejectByUser(session: QBRTCSession, userId: Int?, userInfo: MutableMap<String, String>?)
        fun onCallAcceptByUser(session: QBRTCSession, userId: Int?, userInfo: MutableMap<String, String>?)
        fun onReceiveHangUpFromUser(session: QBRTCSession, userId: Int?)
        fun onUserNotAnswer(session: QBRTCSession, userId: Int?)
    }

    /**
     * Call start and stop notifications for registered listeners; onCallStarted may fire once per
     * connected user.
     */
    interface CurrentCallStateCallback {
        fun onCallStarted()
        fun onCallStopped()
    }

    /**
     * Receives headset plug changes plus whether the earpiece was in use before the headset.
     */
    interface OnChangeDynamicToggle {
        fun enableDynamicToggle(plugged: Boolean, wasEarpiece: Boolean)
    }

    companion object {
        val TAG = "#HABAR " + BackgroundService::class.java.simpleName
        private val PROPERTY_SAVE_TO_HISTORY = "save_to_history"
        const val DIALOG_ID_KEY = "dialogId"
        /**
         * Builds the start intent for an outgoing call. The callee ids are copied into an
         * ArrayList because initFields reads them back with getIntegerArrayList and onDestroy
         * later modifies that list.
         */
        fun getCallIntent(context: Context, isVideoCall: Boolean, calleeId: List<Int>, dialogId: String): Intent {
            val intent = Intent(context, BackgroundService::class.java).apply {
                putExtra("KEY_INCOMING_CALL_TYPE", isVideoCall)
                Log.d(TAG, "get call intent dialogId = $dialogId")
                putExtra("KEY_DIALOG_ID", dialogId)
                putExtra("KEY_INCOMING_CALL", false)
                putExtra("KEY_INCOMING_CALL_ID", ArrayList(calleeId))
            }
            return intent
        }
    }
}
