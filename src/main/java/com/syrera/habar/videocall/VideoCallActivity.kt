/*
 * Hosts the call screen: it binds to BackgroundService on start and, once connected, picks what to
 * show. It finishes if the session is already closed, restores a conversation when the service
 * asks for a restore, or otherwise shows either an incoming-call fragment or an outgoing
 * conversation. Later changes arrive as EventBus events: an accept event adds the conversation
 * fragment and a close event finishes the activity. The service is bound from onStart to
 * onDestroy, while the EventBus registration runs from onStart to onStop.
 */
package com.syrera.habar.videocall

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.WindowManager

import com.syrera.habar.Constants
import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.base.BaseActivity
import com.syrera.habar.calls.CallsManager
import com.syrera.habar.chat.ChatActivity
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.UserHelper
import com.syrera.habar.database.UserModel
import com.syrera.habar.events.OnAcceptSession
import com.syrera.habar.events.OnCloseSession
import com.syrera.habar.services.BackgroundService
import com.syrera.habar.utils.PermissionsChecker
import com.syrera.habar.utils.qb.FragmentExecutor
import com.syrera.habar.utils.qb.UsersUtils
import com.syrera.habar.utils.qb.callback.QBEntityCallbackImpl
import com.quickblox.users.model.QBUser
import com.quickblox.videochat.webrtc.BaseSession
import com.tbruyelle.rxpermissions.RxPermissions

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VideoCallActivity : BaseActivity(), SensorEventListener {

    /**
     * Set only in onServiceConnected, so every method that reads it must run after the binding has
     * connected, or Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var backgroundService: BackgroundService
    private val callsManager: CallsManager = CallsManager.getInstance()
    /**
     * Set when the session was already closed at bind time, so a later OnCloseSession does not
     * call finish a second time.
     */
    private var isFinished = false
    /**
     * Assigned in initViews; later uses assert non-null, so they rely on initViews having run
     * first.
     */
    private var checker: PermissionsChecker? = null

    override fun getResId(): Int
        = R.layout.activity_videocall

    /**
     * Chooses the UI in a fixed order: a closed session wins over a restore, and a restore wins
     * over a fresh start.
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, iBinder: IBinder) {
            val binder = iBinder as BackgroundService.LocalBinder
            backgroundService = binder.getService()

            if (backgroundService.isSessionClosed) {
                isFinished = true
                finish()
            } else {
                // A restore adds the conversation as non-incoming, and because needRestore is true
                // the ringtone is not started again.
                if (backgroundService.needRestore) {
                    restoreState()
                } else {
                    startSuitableFragment()
                }
            }
        }

        override fun onServiceDisconnected(componentName: ComponentName) {}
    }

    private fun restoreState() {
        addConversationFragment(false)
    }

    /**
     * Default thread mode delivers on the posting thread, unlike onCloseSession, which is forced
     * onto the main thread.
     */
    @Subscribe
    fun onAcceptSession(event: OnAcceptSession) {
        addConversationFragment(true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCloseSession(event: OnCloseSession) {
        if (!isFinished) {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "on create")

        // Lets the call screen show over the lock screen, wakes the display and keeps it on for
        // the call.
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                or WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON)
    }

    override fun initViews() {
        checker = PermissionsChecker(this.applicationContext)
    }

    private fun checkPermission() {
        // The spread operator passes the permissions array as varargs.
        if (checker!!.lacksPermissions(*Constants.PERMISSIONS)) {
            startPermissionsActivity()
        }
    }

    override fun onStart() {
        super.onStart()
        bindService(Intent(this, BackgroundService::class.java), mConnection, Context.BIND_AUTO_CREATE)
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        unbindService(mConnection)
        super.onDestroy()
    }

    private fun startPermissionsActivity() {
        val permission = RxPermissions(this)
        // granted is true only when every requested permission is granted. For example, in an
        // audio call with the microphone allowed but the camera denied, granted is false, the call
        // is not video and RECORD_AUDIO is present, so the session is kept.
        permission
                .request(*Constants.PERMISSIONS)
                .subscribe({ granted ->
                    // An audio call needs only the microphone.
                    if (!granted && (backgroundService.isVideoCall || checker!!.lacksPermissions(Manifest.permission.RECORD_AUDIO))) {
                        backgroundService.rejectCurrentSession()
                    }
                }, Throwable::printStackTrace)
    }

    private fun startSuitableFragment() {
        // The incoming path installs the auto-stop task, starts fetching unknown users, shows the
        // incoming-call fragment and then asks for permissions.
        if (callsManager.isIncomingCall) {
            initIncomingCallTask()
            startLoadAbsentUsers()
            addIncomeCallFragment()
            checkPermission()
        } else {
            addConversationFragment(false)
        }
    }

    private fun startLoadAbsentUsers() {
        // Reads every stored UserModel row and compares it with the opponents plus the caller;
        // only the ids returned for those lists are requested from the server.
        val list = UserHelper.convertFromEntity(HabarApp.getInstance().data.select(UserModel::class.java).get().toList())

        val allUsersOfDialog = ArrayList<Int>()
        allUsersOfDialog.addAll(backgroundService.opponentsId)
        // This method is called only from the incoming branch, so the check passes there; the
        // caller id is added only when a session exists.
        if (callsManager.isIncomingCall) {
            backgroundService.currentSession?.callerID?.let { allUsersOfDialog.add(it) }
        }
        val usersIds = UsersUtils.getIdsNotLoadedUsers(list, allUsersOfDialog)
        if (!usersIds.isEmpty()) {
            HabarApp.getInstance().qbResRequestExecutor.loadUsersByIds(usersIds, object : QBEntityCallbackImpl<ArrayList<QBUser>>() {
                override fun onSuccess(users: ArrayList<QBUser>, params: Bundle) {
                    // The save runs without waiting and only prints its errors, and the opponents
                    // map is updated either way.
                    UserHelper.saveUsers(users).subscribe({}, Throwable::printStackTrace)
                    needUpdateOpponentsList(users)
                }
            })
        }
    }

    /**
     * Picks the video or audio fragment from the service's isVideoCall, and does nothing while the
     * activity is finishing.
     */
    private fun addConversationFragment(isIncomingCall: Boolean) {
        if (!isFinishing) {
            val baseConversationFragment: BaseConversationFragment
            if (backgroundService.isVideoCall) {
                baseConversationFragment = BaseConversationFragment.newInstance(
                        VideoConversationFragment(),
                        isIncomingCall)
            } else {
                baseConversationFragment = BaseConversationFragment.newInstance(
                        AudioConversationFragment(),
                        isIncomingCall)
            }

            FragmentExecutor.addFragment(
                    supportFragmentManager,
                    R.id.fragment_container,
                    baseConversationFragment, TAG)

            // The ringtone starts only for a fresh outgoing call: an accepted call passes true,
            // and a restore has needRestore set.
            if (!isIncomingCall && !backgroundService.needRestore) {
                backgroundService.ringtonePlayer?.play(true)
            }
        }
    }

    private fun addIncomeCallFragment() {
        val currentSession = backgroundService.currentSession
        // Without a current session no fragment is added, and the container stays empty.
        if (currentSession != null) {
            val incomeCallFragment = IncomeCallFragment()
            FragmentExecutor.addFragment(supportFragmentManager, R.id.fragment_container, incomeCallFragment,
                    INCOME_CALL_FRAGMENT)
        }
    }

    private fun initIncomingCallTask() {
        // The handler uses the current thread's looper, which is the main thread here because
        // ServiceConnection callbacks run there.
        backgroundService.setShowIncomingCallWindowTaskHandler(Handler(Looper.myLooper()))
        // Timeout action: a session still in the NEW state is rejected, while any other state
        // stops the ringtone and hangs up. The message is shown in both cases, and skipped only
        // when there is no session.
        backgroundService.setShowIncomingCallWindowTask(Runnable {
            if (backgroundService.currentSession == null) {
                return@Runnable
            }

            val state = backgroundService.currentSession?.state
            if (BaseSession.QBRTCSessionState.QB_RTC_SESSION_NEW == state) {
                backgroundService.rejectCurrentSession()
            } else {
                backgroundService.ringtonePlayer?.stop()
                backgroundService.hangUpCurrentSession()
            }

            showMessage("Call was stopped by timer")
        })
    }

    override fun onSensorChanged(sensorEvent: SensorEvent) {

    }

    override fun onAccuracyChanged(sensor: Sensor, i: Int) {

    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    private fun notifyCallStateListenersNeedUpdateOpponentsList(newUsers: ArrayList<QBUser>) {
        for (user in newUsers) {
            // Entries are keyed by user id, so a user that is already present is overwritten.
            backgroundService.opponents.put(user.getId()!!, user)
        }
    }

    private fun needUpdateOpponentsList(newUsers: ArrayList<QBUser>) {
        notifyCallStateListenersNeedUpdateOpponentsList(newUsers)
    }

    /**
     * Does nothing when the service has no dialog id; otherwise it finishes with RESULT_OK and
     * opens ChatActivity for that dialog.
     */
    fun goToChat() {
        val dialogId = backgroundService.getDialogId()
        if (dialogId != null) {
            setResult(Activity.RESULT_OK)
            finish()
            ChatActivity.startForResult(this, null, 165, dialogId, ChatHelper.getChatById(dialogId)!!)
        }
    }

    companion object {
        /**
         * Fragment tag for the incoming-call screen; TAG serves both as the log tag and as the
         * conversation fragment's tag.
         */
        private val INCOME_CALL_FRAGMENT = "income_call_fragment"
        val TAG = VideoCallActivity::class.java.simpleName
    }
}
