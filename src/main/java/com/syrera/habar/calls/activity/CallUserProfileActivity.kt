/*
 * Shows one contact's profile next to a list of calls with them, using the user id, dialog id and
 * call list that getIntent puts into the launching intent. initViews loads the user from the local
 * store, or fetches and saves them remotely when missing, then fillView sets the name, avatar and
 * phone, while the call rows are built straight from the intent extras. Click handlers open the
 * chat, start a voice or video call through BackgroundService, or clear the chat history after the
 * user confirms.
 */
package com.syrera.habar.calls.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.CollapsingToolbarLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.WindowManager
import android.widget.TableRow
import android.widget.TextView
import butterknife.OnClick
import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.crashlytics.android.Crashlytics
import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.base.BaseActivity
import com.syrera.habar.calls.CallModel
import com.syrera.habar.calls.ListOfCallModel
import com.syrera.habar.chat.ChatActivity
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.UserHelper
import com.syrera.habar.database.UserModel
import com.syrera.habar.database.repositories.MessageRepositoryImpl
import com.syrera.habar.database.repositories.MuteRepositoryImpl
import com.syrera.habar.extensions.BundleExtractorDelegate
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.profile.interactors.UserProfileInteractor
import com.syrera.habar.profile.interactors.UserProfileInteractorImpl
import com.syrera.habar.services.BackgroundService
import com.syrera.habar.utils.Toaster
import com.syrera.habar.utils.ui.DialogUtils
import com.quickblox.users.QBUsers
import kotlinx.android.synthetic.main.activity_call_user_profile.*
import rx.Observable
import kotlin.reflect.KProperty

class CallUserProfileActivity : BaseActivity() {

    /**
     * Used here only by onClearChatClick to clear the dialog's history.
     */
    private val userProfileInteractor: UserProfileInteractor =
            UserProfileInteractorImpl(MuteRepositoryImpl(), MessageRepositoryImpl())

    /**
     * Lazy, so the extras are read on first use, once the intent is available, not while the
     * activity is being constructed.
     */
    private val groupOfCalls: List<CallModel> by lazy { calls.calls }

    // Each extra is read from the launching intent and must have the expected type
    private val appUserId: Int by BundleExtractorDelegate { thisRef: Activity, _: KProperty<*> ->
        val key = ARG_USER_ID
        val value = thisRef.intent?.extras?.get(key)
        // A value of the wrong type fails here with a clear message; a missing extra passes this
        // check and fails at the cast below instead.
        if (value != null && value !is Int) {
            throw ClassCastException("Property for $key has different class type")
        }
        value as Int
    }
    val dialogId: String by BundleExtractorDelegate { thisRef: Activity, _: KProperty<*> ->
        val key = ARG_DIALOG_ID
        val value = thisRef.intent?.extras?.get(key)
        if (value != null && value !is String) {
            throw ClassCastException("Property for $key has different class type")
        }
        value as String
    }
    val calls: ListOfCallModel by BundleExtractorDelegate { thisRef: Activity, _: KProperty<*> ->
        val key = ARG_GROUP_OF_CALLS
        val value = thisRef.intent?.extras?.get(key)
        if (value != null && value !is ListOfCallModel) {
            throw ClassCastException("Property for $key has different class type")
        }
        value as ListOfCallModel
    }

    companion object {
        val ARG_CHAT_MODEL = "arg_chat_model"
        val ARG_USER_ID = "arg_user_id"
        val ARG_DIALOG_ID = "arg_dialog_id"
        val ARG_GROUP_OF_CALLS = "arg_group_of_calls"

        /**
         * The call list is wrapped in ListOfCallModel so that it travels as one extra under
         * ARG_GROUP_OF_CALLS, which the calls property reads back.
         */
        fun getIntent(context: Context, appUserId: Int,
                      dialogId: String, callModels: List<CallModel>): Intent {
            val intent = Intent(context, CallUserProfileActivity::class.java)
            intent.putExtra(ARG_USER_ID, appUserId)
            intent.putExtra(ARG_DIALOG_ID, dialogId)
            intent.putExtra(ARG_GROUP_OF_CALLS, ListOfCallModel(callModels))
            return intent
        }
    }



    @OnClick(R.id.ll_message)
    fun onClickMessage() {
        val chatById = ChatHelper.getChatById(dialogId)
        // If no local chat matches dialogId, the click does nothing; otherwise the profile closes
        // so Back from the chat skips it.
        if (chatById != null) {
            ChatActivity.start(this, dialogId, chatById)
            finish()
        }
    }

    @OnClick(R.id.ll_call)
    fun onClickCall() {
        // false selects a voice call; the only recipient is the profiled user.
        startService(BackgroundService.getCallIntent(this, false, listOf(appUserId), dialogId))
    }

    @OnClick(R.id.ll_videocall)
    fun onClickVideoCall() {
        // Same as onClickCall, but true requests video.
        startService(BackgroundService.getCallIntent(this, true, listOf(appUserId), dialogId))
    }

    @OnClick(R.id.ll_comand_clear_chat)
    fun onClearChatClick() {
        MaterialDialog.Builder(this)
                .content(R.string.ButtonClearChat)
                .positiveText(getString(R.string.ButtonYes))
                .negativeText(getString(R.string.ButtonNo))
                .onPositive { _, _ ->
                    val dialog = DialogUtils.createChatCleanDialog(this)
                    dialog.show()

                    // The progress dialog is dismissed on both success and error, so it never
                    // stays on screen once the clear finishes.
                    userProfileInteractor.clearChat(dialogId)
                            .applySchedulers()
                            .subscribe({
                                Toaster.shortToast(R.string.ClearHistorySuccess)
                                dialog.dismiss()
                            }, {
                                Toaster.shortToast(R.string.Errors)
                                dialog.dismiss()
                            })
                }
                .onNegative { dialog, _ ->
                    dialog.dismiss()
                }
                .build()
                .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Lets the collapsing header draw beneath the status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }

    @SuppressLint("InflateParams", "SetTextI18n")
    override fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.main_toolbar)
        setSupportActionBar(toolbar)

        // Cache-first lookup: a null local result triggers a blocking QBUsers request whose result
        // is saved and emitted; a found user is emitted as is.
        val observable = UserHelper.getUserModelByIdAsObservable(appUserId).flatMap {
            if (it == null) UserHelper.save(QBUsers.getUser(appUserId).perform())
            else Observable.just(it)
        }

        observable.applySchedulers().subscribe({
            fillView(it)
        }, {
            // Failures are only logged, so the header stays empty when the user can't be loaded.
            Crashlytics.logException(it)
        })

        if (!groupOfCalls.isEmpty()) {


            // The date header uses only the first call's time.
            tvDate!!.text = groupOfCalls[0].time

        }



        val layoutInflater = this.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // Cleared first so a repeated initViews doesn't add duplicate rows.
        tlCalls!!.removeAllViews()

        groupOfCalls.forEach { callModel ->

            val row = TableRow(this)

            // Inflated without a parent, hence the InflateParams suppression; each row is wrapped
            // in its own TableRow before it goes into the table.
            val rowCall = layoutInflater.inflate(R.layout.row_group_of_calls, null)

            rowCall.findViewById<TextView>(R.id.tvTimeCall).text = callModel.timeHourMin
            // Joins the direction and kind texts with a space into one label.
            rowCall.findViewById<TextView>(R.id.tvTypeCall).text = callModel.textOutgoingOrIncoming+" "+ callModel.textVideoOrCall


            row.addView(rowCall)
            tlCalls!!.addView(row)
        }
    }

    override fun getResId(): Int {
        return R.layout.activity_call_user_profile
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow, enabled in fillView, acts the same as Back.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun fillView(user: UserModel) {
        loadAvatar(user)
        val name = user.fullName
        // A null name shows an empty title rather than "null".
        val nameCS: CharSequence = name ?: ""
        val collapsing: CollapsingToolbarLayout = main_collapsing
        collapsing.title = nameCS
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val number = user.phone
        // Russian numbers are shown as "+7 (XXX) XXX-XX-XX"
        if (number.startsWith("+7") && number.length == 12) {
            // Each index refers to the string as already grown by the earlier inserts:
            // "+71234567890" becomes "+7 1234567890", "+7 (1234567890", "+7 (123)4567890", "+7
            // (123) 4567890", "+7 (123) 456-7890" and finally "+7 (123) 456-78-90".
            val corrected = StringBuilder(number)
                    .insert(2, " ").insert(3, "(").insert(7, ")")
                    .insert(8, " ").insert(12, "-").insert(15, "-")
                    .toString()
            profile_phone_text.text = corrected
        } else {
            // Any other number, including a "+7" number of another length, is shown unchanged.
            profile_phone_text.text = user.phone
        }

        val groupsAdapter = LinearLayoutManager(this)

        groupsAdapter.orientation = LinearLayoutManager.HORIZONTAL


    }

    private fun loadAvatar(user: UserModel) {
        // Loads with the application context rather than the activity, with no fade-in.
        Glide.with(HabarApp.getInstance())
                .load(user.avatarUrl).dontAnimate()
                .into(main_backdrop)
    }
}
