/*
 * Runs the audio call screen, filling its views from the BackgroundService call state and tracking
 * headset changes for the speaker toggle. Group calls show a joined list of names and a
 * three-column grid of users loaded through UserHelper. One-to-one calls show one avatar, name and
 * phone. For an incoming call that person is the caller, and for an outgoing call it is the first
 * opponent who is not the caller. The speaker-toggle listener is registered in onStart and removed
 * in onStop, and enableDynamicToggle records the headset state that actionButtonsEnabled later
 * respects.
 */
package com.syrera.habar.videocall

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.SparseArray
import android.view.View
import android.widget.TextView
import android.widget.ToggleButton

import com.bumptech.glide.Glide
import com.syrera.habar.R
import com.syrera.habar.calls.CallsManager
import com.syrera.habar.database.UserHelper
import com.syrera.habar.database.UserModel
import com.syrera.habar.services.BackgroundService
import com.syrera.habar.utils.extensions.max
import com.makeramen.roundedimageview.RoundedImageView
import com.quickblox.users.model.QBUser

import org.jetbrains.anko.onClick

import rx.Observable

class AudioConversationFragment : BaseConversationFragment(), BackgroundService.OnChangeDynamicToggle {
    /**
     * Set by enableDynamicToggle. While it is true, actionButtonsEnabled leaves the speaker
     * toggle's enabled flag alone, so the disabled state caused by a plugged headset persists.
     */
    private var headsetPlugged: Boolean = false
    private val callsManager = CallsManager.getInstance()

    override fun onStart() {
        super.onStart()
        // Paired with the removal in onStop, so enableDynamicToggle callbacks arrive only while
        // the fragment is started.
        backgroundService.addOnChangeDynamicToggle(this)
    }

    override fun initViews(view: View) {
        super.initViews(view)

        // The click only asks the service to switch audio. The toggle's checked state is also
        // changed from enableDynamicToggle.
        requireView().findViewById<ToggleButton>(R.id.toggle_speaker).onClick { backgroundService.onSwitchAudio() }

        if (!backgroundService.isPeerToPeerCall) {
            val users = mutableListOf<String>()
            // The name line starts with this fixed entry, and the opponents' names follow.
            // Opponents whose fullName is null are skipped.
            users.add("Вы")

            backgroundService.opponents.run {
                for (i in 0..max) {
                    get(keyAt(i)).fullName?.run {
                        users.add(this)
                    }
                }
            }

            requireView().findViewById<RoundedImageView>(R.id.imageCallerAvatar).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.recyclerView).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textCallersName).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.textCallersName).text = TextUtils.join(", ", users)

            // Reads the opponents from the SparseArray in key order, then resolves their ids to
            // UserModel records for the grid adapter. An error only prints a stack trace, so the
            // grid stays empty and the "also on call" text stays visible.
            Observable.fromCallable {
                val opponents: SparseArray<QBUser> = backgroundService.opponents
                (0..opponents.max).map { opponents.keyAt(it) }.map { id -> opponents[id] }
            }.flatMap {
                UserHelper.getUsersByIdsAsObservable(it.map { it!!.id })
            }.subscribe(
                { models: List<UserModel> ->
                    requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(context, 3)
                    activity?.run {
                        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = UsersCallAdapter(this, models)
                    }

                    requireView().findViewById<TextView>(R.id.textAlsoOnCall).visibility = View.GONE
                },
                Throwable::printStackTrace
            )

        } else {
            if (callsManager.isIncomingCall) {
                requireView().findViewById<TextView>(R.id.textCallerName).visibility = View.VISIBLE
                // With no stored model, the avatar is not loaded, the name falls back to the
                // numeric caller id and the phone text is set to null.
                backgroundService.currentSession?.callerID?.run {
                    val userModel = UserHelper.getUserModelById(this)
                    if (userModel != null) {
                        Glide.with(activity).load(userModel.avatarUrl).into(requireView().findViewById<RoundedImageView>(R.id.imageCallerAvatar))
                    }
                    requireView().findViewById<TextView>(R.id.textAlsoOnCall).text = userModel?.phone
                    requireView().findViewById<TextView>(R.id.textCallerName).text = if (userModel == null) backgroundService.currentSession?.callerID.toString() else userModel.fullName
                }
            } else {
                requireView().findViewById<TextView>(R.id.textCallerName).visibility = View.VISIBLE
                val opponentsIds = backgroundService.currentSession?.opponents ?: emptyList()
                // Copied into a mutable list so that the caller's id can be removed before the
                // first remaining id is picked.
                val opponentsList = ArrayList<Int>(opponentsIds)
                opponentsList.remove(backgroundService.currentSession?.callerID)
                // For example, opponents [7, 12] with caller 7 leave 12, which is displayed. If 12
                // has no stored model, both text views show "12".
                opponentsList.firstOrNull()?.run {
                    val userModel = UserHelper.getUserModelById(this)
                    if (userModel != null) {
                        Glide.with(activity).load(userModel.avatarUrl).into(requireView().findViewById<RoundedImageView>(R.id.imageCallerAvatar))
                    }
                    requireView().findViewById<TextView>(R.id.textAlsoOnCall).text = if (userModel == null) this.toString() else userModel.phone
                    requireView().findViewById<TextView>(R.id.textCallerName).text = if (userModel == null) this.toString() else userModel.fullName
                }
            }
        }

        requireView().findViewById<TextView>(R.id.callType).setText(if (backgroundService.isPeerToPeerCall) R.string.AudioCallTitle else R.string.TextGroupAudioCall)
        requireView().findViewById<ToggleButton>(R.id.toggle_speaker).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tvSpeaker).visibility = View.VISIBLE

        // When the views are rebuilt after the call was already accepted, the duration timer
        // starts at once.
        if (backgroundService.callAccepted) {
            startTimer()
        }

        backgroundService.needRestore = true
    }

    override fun onStop() {
        super.onStop()
        backgroundService.removeOnChangeDynamicToggle()
    }

    override fun getFragmentLayout(): Int {
        return R.layout.fragment_audio_conversation
    }

    override fun actionButtonsEnabled(inability: Boolean) {
        super.actionButtonsEnabled(inability)
        // While a headset is plugged, the toggle stays disabled whatever inability says, but
        // isActivated is still updated.
        if (!headsetPlugged) {
            requireView().findViewById<ToggleButton>(R.id.toggle_speaker).isEnabled = inability
        }
        requireView().findViewById<ToggleButton>(R.id.toggle_speaker).isActivated = inability
    }

    override fun enableDynamicToggle(plugged: Boolean, wasEarpiece: Boolean) {
        // Recorded before the isStarted check, so a later actionButtonsEnabled call respects it
        // even when no views were touched here.
        headsetPlugged = plugged
        if (isStarted) {
            val toggleDynamic = requireView().findViewById<ToggleButton>(R.id.toggle_speaker)
            toggleDynamic.isEnabled = !plugged
            // A plugged headset forces the toggle to checked. On unplug, the checked state follows
            // wasEarpiece: true gives checked and false gives unchecked.
            if (plugged) {
                toggleDynamic.isChecked = true
            } else {
                // restore toggle state
                if (wasEarpiece) {
                    toggleDynamic.isChecked = true
                } else {
                    toggleDynamic.isChecked = false
                }
            }
        }
    }
}
