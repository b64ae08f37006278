/*
 * Shows a chat partner's profile, including avatar, name, formatted phone and last activity, and
 * offers per-chat actions: mute, clear history, and voice or video calls. The user id and dialog
 * id come from the launching intent built by getIntent and are read in initViews. The user is
 * taken from the local store or fetched from QuickBlox, saved, and then rendered by fillView. The
 * do-not-disturb switch and clear-chat button call UserProfileInteractor methods as Rx streams,
 * log analytics on success and show a toast on error. Programmatic changes to the switch are
 * wrapped in areViewsInitialized toggles so they don't re-trigger the mute flow.
 */
package com.syrera.habar.profile

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.MenuItem
import android.view.WindowManager
import android.widget.TextView

import butterknife.OnCheckedChanged
import butterknife.OnClick

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.syrera.habar.HabarApp
import com.syrera.habar.MutePeriod
import com.syrera.habar.MuteSettingsDialog
import com.syrera.habar.R
import com.syrera.habar.base.BaseActivity
import com.syrera.habar.chat.ChatState
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.UserHelper
import com.syrera.habar.database.UserModel
import com.syrera.habar.database.repositories.MessageRepositoryImpl
import com.syrera.habar.database.repositories.MuteRepositoryImpl
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.profile.interactors.UserProfileInteractor
import com.syrera.habar.profile.interactors.UserProfileInteractorImpl
import com.syrera.habar.services.BackgroundService
import com.syrera.habar.utils.NetworkConnectivityManager
import com.syrera.habar.utils.Toaster
import com.syrera.habar.utils.ui.DialogUtils
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser

import kotlinx.android.synthetic.main.activity_user_profile.*

class UserProfileActivity : BaseActivity() {

    // Guards onDndSwitch from reacting to programmatic changes. It stays false while initViews
    // sets the switch from the stored mute state and is briefly cleared whenever the switch is
    // reverted in code.
    private var areViewsInitialized: Boolean = false
    // Holds only the profile user's id and is passed to BackgroundService as the call
    // participants.
    private var listId: ArrayList<Int>? = null
    private var pDialogId: String? = null

    private val userProfileInteractor: UserProfileInteractor

    // Stays -1 until initViews reads the intent, and is also -1 when the extra is absent.
    private var userId = -1

    init {
        userProfileInteractor = UserProfileInteractorImpl(MuteRepositoryImpl(), MessageRepositoryImpl())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A translucent status bar is requested only on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        }
    }

    @OnCheckedChanged(R.id.profile_dnd_switch)
    fun onDndSwitch(isChecked: Boolean) {
        if (!areViewsInitialized) {
            return
        }
        if (isChecked) {
            // The mute dialog opens with eight hours preselected, and muting runs only after the
            // user confirms a period.
            val dialog = MuteSettingsDialog.newInstance(MutePeriod.EIGHT_HOURS)
            dialog.setOnOkButtonClickListener(object : MuteSettingsDialog.OnOkButtonClickListener {
                override fun onOkButtonClick(period: MutePeriod) {
                    // A null dialog id is sent as an empty string.
                    userProfileInteractor.switchOnMute(pDialogId ?: "", userId.toString(), period)
                            .applySchedulers()
                            .subscribe({
                                // Analytics is logged only when the dialog id is set and the chat
                                // is found locally.
                                pDialogId?.let {
                                    ChatHelper.getChatById(it)?.let {
                                        AnalyticsService.logMuteChats(listOf(it), true)
                                    }
                                }
                            }, {
                                // On failure the switch is turned back off without re-entering
                                // this handler, the same way the cancel path does it.
                                areViewsInitialized = false
                                profile_dnd_switch.isChecked = false
                                areViewsInitialized = true
                                Toaster.shortToast(R.string.Errors)
                            })
                }

                override fun onCancelButtonClick() {
                    // Unchecking here fires onDndSwitch again, so the flag is cleared around it.
                    areViewsInitialized = false
                    profile_dnd_switch.isChecked = false
                    areViewsInitialized = true
                }
            })
            dialog.show(supportFragmentManager, "muteDialog")
        } else {
            // Unchecking unmutes at once, with no confirmation. On error the switch is not
            // restored.
            userProfileInteractor.switchOffMute(pDialogId ?: "", userId.toString())
                    .applySchedulers()
                    .subscribe({
                        pDialogId?.let {
                            ChatHelper.getChatById(it)?.let {
                                AnalyticsService.logMuteChats(listOf(it), false)
                            }
                        }
                    }, {
                        Toaster.shortToast(R.string.Errors)
                    })
        }
    }

    @OnClick(R.id.profile_message_icon_holder)
    fun onClickMessage() {
        // Only closes the profile, returning to whatever screen opened it.
        finish()
    }

    @OnClick(R.id.profile_call_icon_holder)
    fun onClickCall() {
        // When offline the tap does nothing and gives no feedback.
        if (NetworkConnectivityManager.isConnected()) {
            startService(BackgroundService.getCallIntent(this, false, listId!!, pDialogId!!))
        }
    }

    @OnClick(R.id.profile_video_icon_holder)
    fun onClickVideoCall() {
        if (NetworkConnectivityManager.isConnected()) {
            // Same as onClickCall, but the true flag asks for a video call.
            startService(BackgroundService.getCallIntent(this, true, listId!!, pDialogId!!))
        }
    }

    @OnClick(R.id.profile_clear_chat_text)
    fun onClearChatClick() {
        val builder = MaterialDialog.Builder(this)
        builder.content(R.string.ButtonClearChat)
                .positiveText(getString(R.string.ButtonYes))
                .negativeText(getString(R.string.ButtonNo))
                .onPositive { _, _ ->
                    val cleanDialog = DialogUtils.createChatCleanDialog(this)
                    cleanDialog.show()
                    pDialogId?.let {
                        ChatHelper.getChatById(it)?.let {
                            // The clear is logged before the result is known, so failed clears are
                            // logged too.
                            AnalyticsService.logClearingChats(listOf(it))
                        }
                    }
                    userProfileInteractor.clearChat(pDialogId ?: "")
                            .applySchedulers()
                            .subscribe({
                                // Sets a shared flag recording that this chat's history was
                                // removed.
                                ChatState.historyWasRemoved = true
                                Toaster.shortToast(R.string.ClearHistorySuccess)
                                cleanDialog.dismiss()
                            }, {
                                Toaster.shortToast(R.string.Errors)
                                cleanDialog.dismiss()
                            })
                }
                .onNegative { dialog, _ -> dialog.dismiss() }
        builder.build().show()
    }

    override fun initViews() {
        setSupportActionBar(main_toolbar)
        // These extras are the ones written by getIntent.
        userId = intent.getIntExtra(ARG_USER_ID, -1)
        pDialogId = intent.getStringExtra(ARG_DIALOG_ID)
        listId = arrayListOf()
        listId!!.add(userId)
        // A stored mute model for the dialog means the chat is muted. Setting the switch here
        // doesn't start muting because areViewsInitialized is still false.
        if (userProfileInteractor.getMuteModelForChat(pDialogId ?: "") != null) {
            profile_dnd_switch.isChecked = true
        }
        var user = UserHelper.getUserModelById(userId)
        if (user == null) {
            // On a local miss the user is fetched asynchronously, saved locally, and the saved
            // value is rendered, so the view fills in after initViews returns.
            QBUsers.getUser(userId).performAsync(object : QBEntityCallback<QBUser> {
                override fun onSuccess(user: QBUser, bundle: Bundle) {
                    UserHelper.save(user).subscribe({
                        fillView(it as UserModel)
                    })
                }

                override fun onError(e: QBResponseException) {
                    Toaster.shortToast(R.string.Errors)
                }
            })
        } else {
            fillView(user as UserModel)
        }
        // Set only after the initial switch state is applied, so user taps from now on reach the
        // mute logic.
        areViewsInitialized = true

        // The emitted string becomes the toolbar subtitle. Errors are only printed, which leaves
        // the subtitle empty.
        pDialogId?.let {
            userProfileInteractor.updateLastActivity(it)
                    .subscribe({
                        main_toolbar.subtitle = it
                    }, {
                        it.printStackTrace()
                    })
        }
    }

    fun fillView(user: UserModel) {
        loadAvatar(user)
        // A null name shows as an empty title, and surrounding spaces are trimmed.
        val userName = user.fullName ?: ""
        main_collapsing.title = userName.trim()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val phone = user.phone
        // Formats "+7XXXXXXXXXX" as "+7 (XXX) XXX-XX-XX"
        if (phone.startsWith("+7") && phone.length == 12) {
            val formattedPhone = StringBuilder(phone)
                    .insert(2, " ")
                    .insert(3, "(")
                    .insert(7, ")")
                    .insert(8, " ")
                    .insert(12, "-")
                    .insert(15, "-")
                    .toString()
            findViewById<TextView>(R.id.profile_phone_text).text = formattedPhone
        } else {
            findViewById<TextView>(R.id.profile_phone_text).text = user.phone
        }


        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
    }

    private fun loadAvatar(user: UserModel) {
        Log.d("#HABAR ", "loading avatar url " + user.avatarUrl)
        // The application context ties the Glide request to the app's lifecycle instead of this
        // activity's.
        Glide.with(HabarApp.getInstance())
                .load(user.avatarUrl)
                .dontAnimate()
                .into(main_backdrop)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        // The toolbar's up arrow behaves like the back button.
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    // Supplies the layout that holds the synthetic views used throughout this class.
    override fun getResId(): Int = R.layout.activity_user_profile

    companion object {
        val ARG_USER_ID = "arg_user_id"
        val ARG_DIALOG_ID = "arg_dialog_id"

        /**
         * Builds the only intent shape initViews understands, with the user id as an int extra and
         * the dialog id as a string extra.
         */
        fun getIntent(pContext: Context, userId: Int, pDialogId: String): Intent {
            val intent = Intent(pContext, UserProfileActivity::class.java)
            intent.putExtra(ARG_USER_ID, userId)
            intent.putExtra(ARG_DIALOG_ID, pDialogId)
            return intent
        }
    }
}
