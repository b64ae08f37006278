/*
 * Drives the video-call screen: a peer-to-peer call renders one remote track in remote_video_view,
 * while a group call adds a horizontal strip of opponent tiles and puts one chosen opponent
 * fullscreen. Call state lives in backgroundService (the opponents sparse array,
 * opponentsVideoTrack, userIDFullScreen and isRemoteShown), and this fragment reads and updates it
 * from EventBus events, adapter clicks and session callbacks. Events are received only between
 * onViewCreated and onDestroyView. Group tracks are attached through mainHandler after a 500 ms
 * delay. Tapping the remote view shows the controls for three seconds.
 */
package com.syrera.habar.videocall

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.support.annotation.DimenRes
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearLayoutManager.HORIZONTAL
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.ToggleButton

import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.calls.CallsManager
import com.syrera.habar.database.UserModelEntity
import com.syrera.habar.events.BackgroundOpponentView
import com.syrera.habar.events.LocalVideoTrackReceive
import com.syrera.habar.events.ProgressBarForOpponentGone
import com.syrera.habar.events.RemoteVideoTrackReceive
import com.syrera.habar.events.StatusForOpponent
import com.syrera.habar.services.BackgroundService
import com.syrera.habar.utils.RxUtils
import com.quickblox.chat.QBChatService
import com.quickblox.videochat.webrtc.QBRTCSession
import com.quickblox.videochat.webrtc.QBRTCTypes
import com.quickblox.videochat.webrtc.view.QBRTCSurfaceView
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack

import java.io.Serializable
import java.util.concurrent.TimeUnit

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.webrtc.CameraVideoCapturer
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoRenderer

import rx.Observable
import rx.Subscription

/**
 * Besides being a conversation fragment, it receives tile clicks from OpponentsFromCallAdapter and
 * per-user session callbacks from BackgroundService.
 */
class VideoConversationFragment : BaseConversationFragment(), Serializable, OpponentsFromCallAdapter.OnAdapterEventListener, BackgroundService.QBRTCSessionUserCallback {

    /**
     * Used here only to tell an incoming call from an outgoing one when choosing which
     * peer-to-peer opponent to show.
     */
    private val callsManager: CallsManager = CallsManager.getInstance()

    private var opponentsAdapter: OpponentsFromCallAdapter? = null
    /**
     * Pending hide-controls timers; onRemoteClick unsubscribes every earlier entry before adding a
     * new one, so at most one timer is live.
     */
    private val subscriptions: ArrayList<Subscription> = arrayListOf()

    /**
     * Pads every tile by the same pixel size on all four sides, so two neighbouring tiles end up
     * twice that size apart.
     */
    private inner class DividerItemDecoration constructor(context: Context, @DimenRes dimensionDivider: Int) : RecyclerView.ItemDecoration() {
        private val space: Int = context.resources.getDimensionPixelSize(dimensionDivider)

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // The space is resolved to pixels once, in the constructor, and reused for every item.
            outRect.set(space, space, space, space)
        }
    }

    @Subscribe
    fun onLocalVideoTrackReceive(localVideoTrackReceive: LocalVideoTrackReceive) {
        val userId = localVideoTrackReceive.userId
        // Only a tile that is currently bound has a holder; otherwise the event changes nothing.
        val holder = findHolderByUserId(userId)
        holder?.hideProgressBar()
    }

    @Subscribe
    fun onRemoteVideoTrackReceive(remoteVideoTrackReceive: RemoteVideoTrackReceive) {
        val userId = remoteVideoTrackReceive.userId
        // Peer-to-peer: the track goes straight into the single remote view, scaled to fill and
        // unmirrored.
        if (backgroundService.isPeerToPeerCall) {
            fillVideoView(view?.findViewById(R.id.remote_video_view), backgroundService.opponentsVideoTrack[userId])
            updateVideoView(view?.findViewById(R.id.remote_video_view), false)
        } else {
            // 100 dp in pixels for this screen; at density 2.0 this gives 200, and the strip is
            // pinned to the bottom of the parent at that height.
            val h = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, resources.displayMetrics).toInt()
            val relativeLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h)
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            view?.findViewById<RecyclerView>(R.id.grid_opponents)?.layoutParams = relativeLayoutParams

            // the remote track is attached once the opponent views have been laid out
            mainHandler.postDelayed({
                // The track is looked up again when the post runs, so one removed during the delay
                // is skipped.
                val videoTrack = backgroundService.opponentsVideoTrack[userId]
                videoTrack?.let {
                    setRemoteViewMultiCall(userId, it)
                }
            }, VideoConversationFragment.LOCAL_TRACK_INITIALIZE_DELAY)
        }

        // Once remote video arrives, the controls and call info are hidden.
        setInfoAndButtonsVisibility(false)
    }

    @Subscribe
    fun setStatusForOpponent(statusForOpponent: StatusForOpponent) {
        // An accepted status hides the label in both call types, but only peer-to-peer calls write
        // the status text into it.
        if (statusForOpponent.status == getString(R.string.Accepted)) {
            view?.findViewById<TextView>(R.id.connectionStatusLocal)?.visibility = GONE
        }
        if (backgroundService.isPeerToPeerCall) {
            view?.findViewById<TextView>(R.id.connectionStatusLocal)?.text = statusForOpponent.status
        }
    }


    @Subscribe
    fun setBackgroundOpponentView(backgroundOpponentView: BackgroundOpponentView) {
        val userId = backgroundOpponentView.userId
        val holder = findHolderByUserId(userId)
        holder?.hideProgressBar()
    }

    @Subscribe
    fun setProgressBarForOpponentGone(progressBarForOpponentGone: ProgressBarForOpponentGone) {
        // The tile progress bars exist only in the group strip.
        if (backgroundService.isPeerToPeerCall) return

        val userId = progressBarForOpponentGone.userId
        val holder = findHolderByUserId(userId)
        if (holder != null) {
            // Default EventBus delivery runs on the posting thread, so the view change is pushed
            // onto the UI thread.
            activity?.runOnUiThread { holder.progressBar.visibility = GONE }
        }
    }


    /**
     * Shows the controls, cancels any earlier hide timer and starts a new 3-second one, so
     * repeated taps keep the controls up for 3 seconds after the last tap.
     */
    fun onRemoteClick() {
        setInfoAndButtonsVisibility(true)
        for (sub in subscriptions) {
            sub.unsubscribe()
        }
        subscriptions.add(
                Observable.timer(3, TimeUnit.SECONDS)
                        .compose(RxUtils.applySchedulers())
                        .subscribe {
                            setInfoAndButtonsVisibility(false)
                        }
        )
    }

    override fun onDestroyView() {
        // Stops the hide timer so it cannot touch views after the view is destroyed. The EventBus
        // unregister pairs with the register in onViewCreated.
        for (sub in subscriptions) {
            sub.unsubscribe()
        }
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(this)
    }

    override fun startTimer() {
        // The status label is hidden once call time starts counting.
        view?.findViewById<TextView>(R.id.connectionStatusLocal)?.visibility = GONE
        super.startTimer()
    }

    override fun initFields() {
        super.initFields()
        if (!backgroundService.isPeerToPeerCall) {
            // Group title lists everyone except the current user after the "you" string; with
            // opponents Ann and Bob it reads "<you>, Ann, Bob".
            val resultName = StringBuilder(getString(R.string.YouText))
            val opponentsExceptMe = (0 until backgroundService.opponents.size()).map { backgroundService.opponents.valueAt(it) }.filter { backgroundService.currentUser.id != it.id }
            for (qbUser in opponentsExceptMe) {
                resultName.append(", ").append(qbUser.fullName)
            }

            view?.findViewById<TextView>(R.id.group_call_names)?.text = resultName.toString()
            view?.findViewById<TextView>(R.id.group_call_names)?.visibility = VISIBLE
            view?.findViewById<ConstraintLayout>(R.id.peerToPeerWrapper)?.visibility = GONE
        } else {
            view?.findViewById<TextView>(R.id.group_call_names)?.visibility = GONE
            view?.findViewById<ConstraintLayout>(R.id.peerToPeerWrapper)?.visibility = VISIBLE

            // Incoming: the stored user for the caller. Outgoing: the stored user for the first
            // session opponent left once the caller id is removed.
            val userModelEntity = if (callsManager.isIncomingCall) {
                val selection = HabarApp.getInstance().data.select(UserModelEntity::class.java)
                selection.where(UserModelEntity.ID.eq(backgroundService.currentSession?.callerID)).get().firstOrNull()
            } else {
                val opponents = ArrayList(backgroundService.currentSession?.opponents)
                opponents.remove(backgroundService.currentSession?.callerID)
                val selection = HabarApp.getInstance().data.select(UserModelEntity::class.java)
                selection.where(UserModelEntity.ID.eq(opponents[0])).get().firstOrNull()
            }

            // Picks the same opponent as above, as a raw id for when no stored user is found.
            val shownOpponentId = if (callsManager.isIncomingCall) backgroundService.currentSession?.callerID
                else backgroundService.currentSession?.opponents?.firstOrNull { it != backgroundService.currentSession?.callerID }
            // With no stored user the opponent's id is shown in place of both the name and the phone.
            view?.findViewById<TextView>(R.id.peerToPeerFio)?.text = if (userModelEntity == null)
                shownOpponentId.toString() else userModelEntity.fullName
            view?.findViewById<TextView>(R.id.peerToPeerPhone)?.text = if (userModelEntity == null)
                shownOpponentId.toString() else userModelEntity.phone
        }
        // Peer-to-peer calls get a transparent info background over the video, group calls a
        // half-black one.
        view?.findViewById<TextView>(R.id.video_call_type_title)?.setText(if (backgroundService.isPeerToPeerCall) R.string.PeerToPeerVideoCallTitle else R.string.GroupVideoCallTitle)
        activity?.let {
            view?.findViewById<LinearLayout>(R.id.callInfo)?.setBackgroundColor(ContextCompat.getColor(it, if (backgroundService.isPeerToPeerCall) android.R.color.transparent else R.color.black50))
        }
        // Shows whatever status the service last recorded, so it is still right when this view is
        // created mid-call.
        view?.findViewById<TextView>(R.id.connectionStatusLocal)?.text = backgroundService.lastStatus

        setInfoAndButtonsVisibility(true)
    }

    /**
     * Controls and call info are always shown or hidden together.
     */
    private fun setInfoAndButtonsVisibility(isVisible: Boolean) {
        view?.findViewById<View>(R.id.element_set_video_buttons)?.visibility = if (isVisible) VISIBLE else GONE
        view?.findViewById<LinearLayout>(R.id.callInfo)?.visibility = if (isVisible) VISIBLE else GONE
    }

    override fun actionButtonsEnabled(inability: Boolean) {
        super.actionButtonsEnabled(inability)

        // The camera toggle is both enabled and activated according to the flag.
        view?.findViewById<ToggleButton>(R.id.toggle_camera)?.isEnabled = inability
        view?.findViewById<ToggleButton>(R.id.toggle_camera)?.isActivated = inability
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setHasOptionsMenu(true)
    }

    override fun initViews(view: View) {
        super.initViews(view)

        // Only group calls set up the opponent strip; item animations are turned off and the
        // adapter is backed directly by the service's opponents array.
        if (!backgroundService.isPeerToPeerCall) {
            activity?.let {
                view.findViewById<RecyclerView>(R.id.grid_opponents).addItemDecoration(DividerItemDecoration(it, R.dimen.grid_item_divider))
            }
            view.findViewById<RecyclerView>(R.id.grid_opponents).setHasFixedSize(true)
            val layoutManager = LinearLayoutManager(activity, HORIZONTAL, false)
            view.findViewById<RecyclerView>(R.id.grid_opponents).layoutManager = layoutManager
            view.findViewById<RecyclerView>(R.id.grid_opponents).itemAnimator = null
            opponentsAdapter = OpponentsFromCallAdapter(backgroundService.opponents)
            opponentsAdapter?.setAdapterListener(this)
            view.findViewById<RecyclerView>(R.id.grid_opponents).adapter = opponentsAdapter
        }
        val toggleCameraButton = view.findViewById<ToggleButton>(R.id.toggle_camera)
        toggleCameraButton.visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.tvCamera).visibility = View.VISIBLE

        // When the service reports the call already accepted, the timer starts and existing tracks
        // are attached again.
        if (backgroundService.callAccepted) {
            startTimer()

            if (backgroundService.isPeerToPeerCall) {
                // Peer-to-peer takes the first stored track, whatever its key.
                fillVideoView(view.findViewById(R.id.remote_video_view), backgroundService.opponentsVideoTrack.valueAt(0))
                updateVideoView(view.findViewById(R.id.remote_video_view), false)
            } else {
                // With more than one entry in opponents, every stored track is reattached to its
                // tile; with one or none, the call is hung up.
                if (backgroundService.opponents.size() > 1) {
                    val opponentsIds = ArrayList<Int>()
                    for (i in 0 until backgroundService.opponentsVideoTrack.size()) {
                        opponentsIds.add(backgroundService.opponentsVideoTrack.keyAt(i))
                    }

                    for (opponentId in opponentsIds) {
                        if (backgroundService.isPeerToPeerCall) {
                            fillVideoView(view.findViewById(R.id.remote_video_view), backgroundService.opponentsVideoTrack[opponentId])
                            updateVideoView(view.findViewById(R.id.remote_video_view), false)
                        } else {
                            val h = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, resources.displayMetrics).toInt()
                            val relativeLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, h)
                            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                            view.findViewById<RecyclerView>(R.id.grid_opponents).layoutParams = relativeLayoutParams

                            mainHandler.postDelayed({
                                backgroundService.opponentsVideoTrack[opponentId]?.let { setRemoteViewMultiCall(opponentId, it) }
                            }, LOCAL_TRACK_INITIALIZE_DELAY)
                        }
                    }

                    // Posted after the per-track attaches with the same delay, so it runs after
                    // them and puts the first opponent key fullscreen.
                    mainHandler.postDelayed({
                        swapUsersFullscreenToPreview(backgroundService.opponents.keyAt(0))
                    }, VideoConversationFragment.LOCAL_TRACK_INITIALIZE_DELAY)

                    setInfoAndButtonsVisibility(false)
                } else {
                    onHangUpClick()
                }
            }
        }

        // Set on every view build, whichever branch ran above.
        backgroundService.needRestore = true

        view.findViewById<QBRTCSurfaceView>(R.id.remote_video_view).setOnClickListener { _ ->
            onRemoteClick()
        }
    }

    override fun initButtonsListener() {
        super.initButtonsListener()

        // Any change of checked state switches the camera; the checked value itself is ignored.
        view?.findViewById<ToggleButton>(R.id.toggle_camera)?.setOnCheckedChangeListener { _, _ -> switchCamera() }
    }

    /**
     * The toggle is disabled while the switch runs. When it succeeds, toggleCameraInternal enables
     * it again through toggleCamera. On error it is enabled directly.
     */
    private fun switchCamera() {
        backgroundService.currentSession ?: return
        val mediaStreamManager = backgroundService.currentSession?.mediaStreamManager ?: return

        view?.findViewById<ToggleButton>(R.id.toggle_camera)?.isEnabled = false
        mediaStreamManager.switchCameraInput(object : CameraVideoCapturer.CameraSwitchHandler {
            override fun onCameraSwitchDone(b: Boolean) {
                // The flag gives whether the new input is the front camera.
                backgroundService.isCurrentCameraFront = b
                // Runs after the front/back flag has been recorded.
                toggleCameraInternal()
            }

            override fun onCameraSwitchError(s: String) {
                view?.findViewById<ToggleButton>(R.id.toggle_camera)?.isEnabled = true
            }
        })
    }

    private fun toggleCameraInternal() {
        // Resets the remote view to fill scaling without mirroring, then turns video on.
        updateVideoView(view?.findViewById(R.id.remote_video_view), false)
        toggleCamera(true)
    }

    private fun toggleCamera(isNeedEnableCam: Boolean) {
        if (backgroundService.currentSession != null && backgroundService.currentSession?.mediaStreamManager != null) {
            backgroundService.onSetVideoEnabled(isNeedEnableCam)
        }
        // The toggle is enabled again only once the connection is established; before that it
        // stays disabled.
        if (backgroundService.connectionEstablished && view?.findViewById<ToggleButton>(R.id.toggle_camera)?.isEnabled == false) {
            view?.findViewById<ToggleButton>(R.id.toggle_camera)?.isEnabled = true
        }
    }

    /**
     * Ignores clicks on tiles that are not bound. A tile moves fullscreen only once its progress
     * bar is gone, which means its video has arrived.
     */
    override fun onItemClick(userId: Int) {
        val holder = findHolderByUserId(userId) ?: return

        val currentUserId = QBChatService.getInstance().user.id
        // For anyone other than the chat user, a closed peer channel stops the swap.
        if (currentUserId == null || currentUserId != userId) {
            // a closed connection to the opponent cannot be shown fullscreen
            val connectionState = backgroundService.currentSession?.getPeerChannel(userId)?.state
            if (connectionState == QBRTCTypes.QBRTCConnectionState.QB_RTC_CONNECTION_CLOSED) {
                return
            }
        }

        if (holder.progressBar.visibility != VISIBLE) {
            swapUsersFullscreenToPreview(userId)
            setKeepVisibility(userId)
        }
    }

    /**
     * Marks the tile of userId to keep visible and clears the mark on every other bound tile.
     */
    private fun setKeepVisibility(userId: Int) {
        for (i in 0 until backgroundService.opponents.size()) {
            val user = backgroundService.opponents.valueAt(i)
            val holder = findHolderByUserId(user.id)
            holder?.setKeepVisibility(user.id != null && user.id == userId)
        }
    }

    /**
     * The current fullscreen user's track goes back to that user's tile. The chosen user's track
     * goes to the remote view, and that user is recorded as fullscreen.
     */
    private fun swapUsersFullscreenToPreview(userId: Int) {
        val usersVideoTrack = backgroundService.opponentsVideoTrack
        val newUserVideoTrack = usersVideoTrack[userId]
        val oldUserHolder = findHolderByUserId(backgroundService.userIDFullScreen)
        val fullscreenUserVideoTrack = usersVideoTrack[backgroundService.userIDFullScreen]
        fullscreenUserVideoTrack?.let {
            fillVideoView(oldUserHolder?.opponentView, fullscreenUserVideoTrack)
            oldUserHolder?.showOnlyVideoView()
        }
        newUserVideoTrack?.let {
            fillVideoView(userId, view?.findViewById(R.id.remote_video_view), newUserVideoTrack)
        }
    }

    /**
     * The first track to reach this point goes fullscreen and sets isRemoteShown. Every later
     * track renders in its own tile, drawn as a media overlay above the fullscreen surface.
     */
    private fun setRemoteViewMultiCall(userId: Int, videoTrack: QBRTCVideoTrack) {
        val holder = findHolderByUserId(userId)
        if (holder != null) {
            val opponentView = holder.opponentView
            holder.hideProgressBar()
            if (opponentView != null) {
                opponentView.setZOrderMediaOverlay(true)
                updateVideoView(opponentView, false)

                if (backgroundService.isRemoteShown) {
                    fillVideoView(opponentView, videoTrack)
                } else {
                    backgroundService.isRemoteShown = true
                    updateVideoView(view?.findViewById(R.id.remote_video_view), false)
                    fillVideoView(userId, view?.findViewById(R.id.remote_video_view), videoTrack)
                    setKeepVisibility(userId)
                }
            }
        }
    }

    // adapter positions follow the order of the opponents' keys
    private fun findHolderByUserId(userID: Int): OpponentsFromCallAdapter.ViewHolder? {
        // Null once the fragment's view is gone.
        val gridOpponents = view?.findViewById<RecyclerView>(R.id.grid_opponents) ?: return null
        // indexOfKey returns a negative index for a user not in opponents, so an unknown user
        // gives a null holder rather than a wrong tile.
        val position = backgroundService.opponents.indexOfKey(userID)
        if (position < 0) return null
        return gridOpponents.findViewHolderForAdapterPosition(position) as? OpponentsFromCallAdapter.ViewHolder
    }

    /**
     * A null track leaves the view as it is. Otherwise cleanUp runs on the track before a renderer
     * for the view is added.
     */
    private fun fillVideoView(videoView: QBRTCSurfaceView?, videoTrack: QBRTCVideoTrack?) {
        videoTrack ?: return

        videoTrack.cleanUp()
        videoTrack.addRenderer(VideoRenderer(videoView))
    }

    /**
     * Same as the other overload, but also records userId as the fullscreen user; every fullscreen
     * attach goes through here.
     */
    private fun fillVideoView(userId: Int, videoView: QBRTCSurfaceView?, videoTrack: QBRTCVideoTrack?) {
        backgroundService.userIDFullScreen = userId
        fillVideoView(videoView, videoTrack)
    }

    /**
     * Aspect-fill scaling crops the frame to cover the whole view rather than letterboxing it.
     */
    private fun updateVideoView(surfaceViewRenderer: SurfaceViewRenderer?, mirror: Boolean) {
        surfaceViewRenderer?.let {
            surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            surfaceViewRenderer.setMirror(mirror)
            surfaceViewRenderer.requestLayout()
        }
    }

    /**
     * Accept, reject and no-answer need nothing on this screen.
     */
    override fun onCallAcceptByUser(session: QBRTCSession, userId: Int?, userInfo: MutableMap<String, String>?) {
    }

    override fun onCallRejectByUser(session: QBRTCSession, userId: Int?, userInfo: MutableMap<String, String>?) {
    }

    override fun onUserNotAnswer(session: QBRTCSession, userId: Int?) {
    }

    /**
     * The status is always set to the call-ended string. In a group call, only the departure of
     * the fullscreen user triggers a replacement.
     */
    override fun onReceiveHangUpFromUser(session: QBRTCSession, userId: Int?) {
        backgroundService.setStatusForOpponent(getString(R.string.AudioCallEnded))

        if (!backgroundService.isPeerToPeerCall) {
            val userIDFullScreen = backgroundService.userIDFullScreen
            if (userId != null && userId == userIDFullScreen) {
                setAnotherUserToFullScreen()
            }
        }
    }

    /**
     * Picks the first opponent in key order who is neither the current user nor the one who hung
     * up. With keys 5 (me), 7 (hung up) and 9, it picks 9. Nothing happens if there is no such
     * user or they have no track. The chosen user's tile is then removed from the adapter and its
     * view released.
     */
    private fun setAnotherUserToFullScreen() {
        val currentUserId = backgroundService.currentUser.id
        val hungUpUserId = backgroundService.userIDFullScreen
        val user = (0 until backgroundService.opponents.size()).map { backgroundService.opponents.valueAt(it) }
                .firstOrNull { it != null && it.id != currentUserId && it.id != hungUpUserId } ?: return
        val userId = user.id ?: return

        val holder = findHolderByUserId(userId)
        val videoTrack = backgroundService.opponentsVideoTrack[userId] ?: return

        fillVideoView(userId, view?.findViewById(R.id.remote_video_view), videoTrack)
        holder?.let { opponentsAdapter?.removeItem(it.adapterPosition) }
        holder?.opponentView?.release()
    }

    override fun getFragmentLayout(): Int {
        return R.layout.fragment_video_conversation
    }

    companion object {
        /**
         * The one delay used for every posted track attach and the first fullscreen swap.
         */
        private val LOCAL_TRACK_INITIALIZE_DELAY : Long = 500
    }
}
