/*
 * Runs one chat screen. The chat id and model are read from intent extras through a caching
 * delegate, a chat interactor is built lazily from the matching dialog, and the interactor's
 * message list is bound to a RecyclerView adapter. The interactor pushes change events, which
 * become adapter notifications. User actions call back into the interactor to send, delete or
 * forward messages: typing, voice recording, results from picker activities and the selection
 * toolbar. Once initViews has run, `data` and the adapter share the interactor's list, so
 * selection flags and adapter positions match. Input switches between the system keyboard and a
 * custom keyboard view, and the send button either records voice or sends text depending on the
 * microphone flag.
 */
package com.syrera.habar.chat

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.OpenableColumns
import android.support.design.widget.AppBarLayout
import android.support.design.widget.Snackbar
import android.support.text.emoji.widget.EmojiEditText
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SimpleItemAnimator
import android.text.InputType
import android.text.SpannableString
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.MimeTypeMap
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import butterknife.OnClick
import com.afollestad.materialdialogs.MaterialDialog
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.google.gson.GsonBuilder
import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.base.SessionChatBaseActivity
import com.syrera.habar.base.models.AnswerMessage
import com.syrera.habar.base.models.ChatMessageType
import com.syrera.habar.base.models.ChatMessageTypeDeserializer
import com.syrera.habar.base.models.ImageAttachment
import com.syrera.habar.base.models.LocationMessage
import com.syrera.habar.base.models.MessageType
import com.syrera.habar.base.models.PostCardAttachment
import com.syrera.habar.base.models.Sticker
import com.syrera.habar.base.models.StickerAttachment
import com.syrera.habar.base.models.VideoAttachment
import com.syrera.habar.base.select.SelectUserOrChatActivity
import com.syrera.habar.base.select.SelectedItems
import com.syrera.habar.calls.CallsManager
import com.syrera.habar.chat.adapter.ChatMessageViewModel
import com.syrera.habar.chat.adapter.MessageAdapter
import com.syrera.habar.chat.group.info.GroupInfoActivity
import com.syrera.habar.chat.image.ImageFileViewModel
import com.syrera.habar.chat.image.SendImageConfirmActivity
import com.syrera.habar.chat.interactors.ChangeData
import com.syrera.habar.chat.interactors.ChangeType
import com.syrera.habar.chat.interactors.ChatInteractor
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.ChatModelEntity
import com.syrera.habar.database.MessageModel
import com.syrera.habar.database.UserHelper
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.events.ChatUpdated
import com.syrera.habar.events.LoadImageAttachment
import com.syrera.habar.events.LoadVideoAttachment
import com.syrera.habar.events.MessageEvent
import com.syrera.habar.events.MessageStatusChanged
import com.syrera.habar.events.OnCallIntent
import com.syrera.habar.events.OnNeedCallIntent
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.extensions.toSysInfo
import com.syrera.habar.home.HomeActivity
import com.syrera.habar.keyboard.HabarKeyboardView
import com.syrera.habar.keyboard.Keyboards
import com.syrera.habar.keyboard.OnKeyboardSwitchedListener
import com.syrera.habar.location.LocationActivity
import com.syrera.habar.location.user.UsersLocationActivity
import com.syrera.habar.location.user_settings.LocationSharingState
import com.syrera.habar.location.user_settings.time.ChatSettingsAccessListActivity
import com.syrera.habar.namaz.postcards.PostcardListActivity
import com.syrera.habar.profile.UserProfileActivity
import com.syrera.habar.services.BackgroundService
import com.syrera.habar.services.chatjob.ResendMessageListJob
import com.syrera.habar.utils.FileUtils
import com.syrera.habar.utils.ImageUtils
import com.syrera.habar.utils.NetworkConnectivityManager
import com.syrera.habar.utils.ReligionUtils
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.Toaster
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeInvisible
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.utils.extensions.makeVisibleOrGone
import com.syrera.habar.utils.imagepick.GetFilepathFromUriTask
import com.syrera.habar.utils.imagepick.OnImagePickedListener
import com.syrera.habar.utils.notifications.ChatNotificationUtils
import com.syrera.habar.utils.qb.QbDialogUtils
import com.syrera.habar.utils.ui.DialogUtils
import com.syrera.habar.view.popup.OnStickerClickListener
import com.syrera.habar.view.popup.StickersPopupWindow
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBDialogType
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.core.helper.CollectionsUtil
import com.quickblox.users.model.QBUser
import com.pixplicity.easyprefs.library.Prefs
import github.ankushsachdeva.emojicon.EmojiconsPopup
import kotlinx.android.synthetic.main.activity_chat.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.XMPPConnection
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import rx.functions.Action0
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.Serializable
import java.util.ArrayList
import java.util.Date
import java.util.UUID
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Chat screen that also handles the additional panel, picked images and sticker clicks, and tracks
 * reply and multi-select modes.
 * Routes results from pickers and sub-screens into the chat, and handles menu actions
 * and back navigation.
 */
class ChatActivity : SessionChatBaseActivity(),
        ChatAdditionalFragment.OnAdditionalPanelClickListener,
        OnImagePickedListener, OnStickerClickListener {

    companion object {

        /**
         * 752 is the same value as REQUEST_UPDATE_DIALOG, so a result under this code is handled
         * by the update-dialog branch of onActivityResult.
         */
        private const val REQUEST_CODE_SELECT_PEOPLE = 752
        /**
         * 753 is the same value as REQUEST_SEND_POSTCARD, so results under this code reach the
         * postcard branch of onActivityResult.
         */
        private const val REQUEST_CODE_SEND_POSTCARD = 753
        private val TAG = "#HABAR " + ChatActivity::class.java.simpleName
        /**
         * 100 * 1000 * 1000 is 100,000,000 bytes, the same number as MAX_ATTACHMENT_SIZE below.
         */
        const val MAX_FILE_SIZE_TO_SEND: Int = 100 * 1000 * 1000

        /**
         * Key for the dialog id. The dialogId delegate reads it, every start helper and
         * onSaveInstanceState write it, and startBackgroundService reads it again from the launch
         * intent as a literal string.
         */
        const val KEY_DIALOG_ID = "KEY_DIALOG_ID"

        /**
         * Key for the chat model extra, read by the chatModel delegate; openUserProfile starts
         * GroupInfoActivity with the same literal string.
         */
        const val KEY_CHAT = "KEY_CHAT"
        /**
         * Extra under which picker results come back. It is read as SelectedItems when forwarding
         * and as a serializable user list when the dialog is updated.
         */
        private const val EXTRA_QB_USERS = "qb_users"
        private const val GOOGLE_PLACE_NAME = "KEY_GOOGLE_PLACE_NAME"
        private const val KEY_GOOGLE_PLACE = "KEY_GOOGLE_PLACE"
        private const val KEY_SENDED_MESSAGE = "KEY_SENDED_MESSAGE"
        private const val KEY_FILES = "FILES_KEY"
        private const val KEY_USERS_IDS = "KEY_USERS_IDS"
        /**
         * These four ARG keys carry the access-settings result; showSelectAccessSettingsDialog
         * writes the same names as literal strings.
         */
        private const val ARG_STATE = "ARG_STATE"
        private const val ARG_USER = "ARG_USER"
        private const val ARG_CHAT = "ARG_CHAT"
        private const val ARG_MESSAGE = "ARG_MESSAGE"

        /**
         * Byte limit shared by camera media, picked documents and voice recordings; a document
         * passes only when strictly below it, while media and recordings are refused only when
         * above it.
         */
        private const val MAX_ATTACHMENT_SIZE = 100000000

        private const val REQUEST_FORWARD_MESSAGES = 175
        /**
         * fileClick starts the document picker with the literal 181, which equals this code, so
         * its result lands in the document branch.
         */
        private const val REQUEST_DOCUMENT_PICK = 181
        private const val INTENT_REQUEST_PICK_MEDIA_FOR_IMAGE_MESSAGE = 183
        private const val INTENT_REQUEST_TAKE_MEDIA_FOR_IMAGE_MESSAGE = 212
        private const val INTENT_REQUEST_LOCATION = 1256
        /**
         * Same value as REQUEST_CODE_SELECT_PEOPLE; either name routes to the same branch.
         */
        private const val REQUEST_UPDATE_DIALOG = 752
        private const val REQUEST_SEND_POSTCARD = 753
        /**
         * Same value, 1261, as REQUEST_CODE_ACCESS_SETTINGS, so results of the per-message access
         * dialog are handled here too.
         */
        private const val REQUEST_UPDATE_SETTINGS_ACCESS = 1261
        /**
         * Request code for the image confirmation screen; its result carries the confirmed files
         * under KEY_FILES.
         */
        private const val REQUEST_SEND_IMAGES = 12341

        /**
         * Search extras: the query goes to the adapter for display, and the message id and date go
         * to the interactor when it is built.
         */
        private const val KEY_MESSAGE_QUERY = "KEY_MESSAGE_QUERY"
        private const val KEY_MESSAGE_ID = "KEY_MESSAGE_ID"
        private const val KEY_MESSAGE_DATE = "KEY_MESSAGE_DATE"
        private const val KEY_CHAT_FOR_SEARCH = "KEY_CHAT_FOR_SEARCH"

        /**
         * Starts through the fragment when one is given, otherwise through the activity; no result
         * is requested, so the caller gets nothing back.
         */
        fun start(activity: Activity, fr: Fragment?, dialogId: String, chatModel: ChatModel) {
            val intent = Intent(activity, ChatActivity::class.java)
                    .apply {
                        putExtra(KEY_DIALOG_ID, dialogId)
                        putExtra(KEY_CHAT, chatModel)
                    }
            if (fr != null) {
                fr.startActivity(intent)
            } else {
                activity.startActivity(intent)
            }
        }

        /**
         * Looks up the stored dialog before launching, so that a known photo is copied onto the
         * caller's model first. The chat opens in both outcomes, and the result returns under
         * `code` to the fragment or activity. The cast below needs the model to be a
         * ChatModelEntity whenever the dialog has a photo.
         */
        fun startForResult(activity: Activity, fr: Fragment?, code: Int, dialogId: String, chatModel: ChatModel) {
            // The activity is launched once the dialog lookup emits; on error the trace is
            // printed and the activity is launched with the caller's model as is.
            fun launch() {
                val intent = Intent(activity, ChatActivity::class.java).apply {
                    putExtra(KEY_DIALOG_ID, dialogId)
                    putExtra(KEY_CHAT, chatModel)
                }

                if (fr != null) {
                    fr.startActivityForResult(intent, code)
                } else {
                    activity.startActivityForResult(intent, code)
                }
            }
            ChatHelper.getDialogById(dialogId).subscribe(
                    {
                        // The dialog photo replaces the caller's photo only when present, and
                        // the caller's model is changed in place.
                        if (it.photo != null) {
                            (chatModel as ChatModelEntity).photo = it.photo
                        }
                        launch()
                    }, {
                        it.printStackTrace()
                        launch()
                    }
            )
        }

        /**
         * chatForSearch makes exit() finish this screen instead of bringing HomeActivity to the
         * front.
         */
        fun start(context: Context, dialogId: String, chatModel: ChatModel, chatForSearch: Boolean = false) {
            context.startActivity(Intent(context, ChatActivity::class.java).apply {
                putExtra(KEY_DIALOG_ID, dialogId)
                putExtra(KEY_CHAT, chatModel)
                putExtra(KEY_CHAT_FOR_SEARCH, chatForSearch)
                // A job (the forward job) opens the chat from the application context.
                if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            })
        }

        /**
         * Uses the model's own chatId as the dialog id, so both extras always agree.
         */
        fun start(context: Context, chatModel: ChatModel) {
            context.startActivity(Intent(context, ChatActivity::class.java).apply {
                putExtra(KEY_DIALOG_ID, chatModel.chatId)
                putExtra(KEY_CHAT, chatModel)
            })
        }

        /**
         * Opens the chat positioned on a found message. The id and date reach the interactor
         * through the delegates, and the query reaches the adapter in initViews.
         */
        fun start(context: Context, dialogId: String, chatModel: ChatModel, query: String, messageId: String, messageDate: Date, chatForSearch: Boolean = false) {

            context.startActivity(Intent(context, ChatActivity::class.java).apply {
                putExtra(KEY_DIALOG_ID, dialogId)
                putExtra(KEY_CHAT, chatModel)
                putExtra(KEY_MESSAGE_QUERY, query)
                putExtra(KEY_MESSAGE_ID, messageId)
                putExtra(KEY_MESSAGE_DATE, messageDate)
                putExtra(KEY_CHAT_FOR_SEARCH, chatForSearch)
            })
        }
    }

    /**
     * Positions in this list are used as adapter positions in notifyItemChanged, so its order must
     * match the adapter's.
     * The isSelected flags on these models pick which messages get forwarded. The name matches the
     * onActivityResult parameter, so that method reaches this list as this.data.
     */
    private var data: MutableList<ChatMessageViewModel> = ArrayList()
    /**
     * Prefers the dialog already cached by ChatHelper under this id and builds one from chatModel
     * only when none is cached; being lazy, the first access fixes it for the activity's lifetime.
     */
    private val qbChat: QBChatDialog by lazy {
        ChatHelper.getQbChatDialogs()[dialogId] ?: ChatHelper.toQbChat(chatModel)
    }
    /**
     * Created on first read by initChatInteractor, which subscribes to its change events at the
     * same moment; initViews is normally the first reader.
     */
    val chat: ChatInteractor by lazy {
        initChatInteractor()
    }
    // RecyclerView
    internal var chatAdapter: MessageAdapter? = null
    /**
     * True while an open or close animation of the attachment panel runs; toggleAttachmentPanel
     * and hideAttachmentPanel ignore requests until an animator listener clears it.
     */
    private var isAttachmentPanelAnimated = false
    /**
     * Distance in rows from the top at which older messages are requested; at 0, loading starts
     * only once the first row is visible.
     */
    private var loadMoreItemsThreshold = 0
    // -1 means no custom keyboard has been selected
    internal var isAndroidKeyboard = SharedPrefsHelper.getInstance().selectedKeyBoard == -1
    /**
     * True while the selection toolbar is shown; a tap on a row then toggles its selection instead
     * of opening its content.
     */
    private var isSelectedMessagesMode = false
    /**
     * True while the reply preview is expanded; onSendChatClick then sends a reply to the first
     * selected message instead of a plain text.
     */
    private var isAnswerMessageMode = false
    /**
     * Keeps the join-error snackbar so that a later successful join can dismiss it.
     */
    private var snackbar: Snackbar?=null
    private val callsManager = CallsManager.getInstance()
    /**
     * Set in onCreateOptionsMenu and null until the menu has been created.
     */
    private var audioCallBtn: MenuItem?=null
    private var videoCallBtn: MenuItem?=null
    /**
     * Bar for returning to a call; onStart shows or hides it by call state and call events start
     * its timer.
     */
    private var returnToCallView: ReturnToCallView?=null
    /**
     * Created in setupPopupKeyboard during onCreate; every use goes through ?. or is made after
     * that point.
     */
    private var emojiPopup: EmojiconsPopup?=null
    /**
     * Decides what the send button does: true starts a voice recording, false sends the typed
     * text. Only showMicrophone and hideMicrophone change it.
     */
    private var isMicrophoneAvailable = true


    /**
     * Same value as REQUEST_UPDATE_SETTINGS_ACCESS, so onActivityResult handles results under this
     * code in that branch.
     */
    private val REQUEST_CODE_ACCESS_SETTINGS = 1261

    /**
     * The setter is private; onGroupUpdated replaces the cached model when a ChatUpdated event for
     * this chat arrives, and onSaveInstanceState stores the replacement.
     */
    var chatModel: ChatModel by extra(KEY_CHAT)
        private set
    /**
     * Nullable, because only the search launcher puts these three extras.
     */
    private var query: String? by extra(KEY_MESSAGE_QUERY)
    private var messageId: String? by extra(KEY_MESSAGE_ID)
    private var messageDate: Date? by extra(KEY_MESSAGE_DATE)
    /**
     * Declared non-null; every start helper puts this extra.
     */
    private val dialogId: String by extra(KEY_DIALOG_ID)
    /**
     * Falls back to false when the launcher did not set the extra.
     */
    private val chatForSearch: Boolean by extra(KEY_CHAT_FOR_SEARCH, false)

    /**
     * Built by StickersPopupWindowFactory on the first sticker button press or the first call to
     * hideStickersPopupWindow.
     */
    private val stickerPopupWindow: StickersPopupWindow by lazy {
        StickersPopupWindowFactory(this).invoke()
    }

    /**
     * Registered in onCreate and removed in onDestroy; only an error close acts on the chat, the
     * other callbacks only log.
     */
    private val chatConnectionListener = object : ConnectionListener {
        override fun connectionClosedOnError(e: Exception) {
            // Shows the connection error and then destroys the interactor; the activity itself
            // stays open.
            showErrorSnackbar(R.string.connection_error, e, null)

            chat.destroy()
        }

        override fun reconnectionSuccessful() {

        }

        override fun reconnectingIn(seconds: Int) {
            Log.d("Connection Listener", "reconnectingIn " + seconds)
        }

        override fun reconnectionFailed(error: Exception) {
            Log.d("Connection Listener", "reconnectionFailed " + error)
        }

        override fun connected(connection: XMPPConnection) {
            Log.d("Connection Listener", "connected")
        }

        override fun authenticated(connection: XMPPConnection, resumed: Boolean) {
            Log.d("Connection Listener", "authenticated")
        }

        override fun connectionClosed() {
            Log.d("Connection Listener", "connectionClosed")
        }
    }

    // Reads the intent extra on first access; a later assignment replaces the value
    private fun <T> extra(key: String, defaultValue: T? = null): ReadWriteProperty<ChatActivity, T> =
            object : ReadWriteProperty<ChatActivity, T> {
                // Each call to extra creates its own object, so every delegated property keeps a
                // separate cached value and loaded flag.
                private var value: Any? = null
                private var loaded = false

                @Suppress("UNCHECKED_CAST")
                override fun getValue(thisRef: ChatActivity, property: KProperty<*>): T {
                    if (!loaded) {
                        // Neither a missing bundle nor a missing key is an error; both yield
                        // defaultValue. The extras are read only once, so a later setIntent does
                        // not change the value.
                        value = thisRef.intent.extras?.get(key) ?: defaultValue
                        loaded = true
                    }
                    // The cast is unchecked because T is erased, so a value of another type under
                    // the key fails only where the property is used.
                    return value as T
                }

                // Marks the property loaded, so after a write the intent is never consulted again
                // for it.
                override fun setValue(thisRef: ChatActivity, property: KProperty<*>, value: T) {
                    this.value = value
                    loaded = true
                }
            }

    /**
     * Layout resource id handed to the base activity.
     */
    override fun getResId(): Int = R.layout.activity_chat

    /**
     * The subscription sends list changes to handleListChanges and errors to handleErrors; it is
     * made once, when the lazy chat is first read.
     */
    private fun initChatInteractor(): ChatInteractor {
        val chat = ChatInteractor(this, qbChat, messageId, messageDate)
        val obs = chat.changeEvents
        obs.subscribe({ handleListChanges(it) },{ handleErrors(it)})
        return chat
    }
    /**
     * Turns interactor change events into adapter notifications; position and count index
     * chat.messageList, the list the adapter displays.
     */
    private fun handleListChanges(changeData: ChangeData) {
        val changeType = changeData.changeType
        val position = changeData.position
        val count = changeData.count
        val haveToScroll = changeData.haveToScroll
        when (changeType) {
            ChangeType.ADD -> {
                chatAdapter?.notifyItemInserted(position)
                // ADD, ADDRANGE and INSERT scroll to the last row 200 ms after notifying, and only
                // when the event asks for it; with 40 items this calls scrollToPosition(39).
                if (haveToScroll) Handler().postDelayed({
                    val rvMessages = findViewById<RecyclerView>(R.id.rvMessages)
                    rvMessages.scrollToPosition(rvMessages.adapter!!.itemCount - 1)
                }, 200)
            }
            ChangeType.ADDRANGE -> {
                chatAdapter?.notifyItemRangeInserted(position, count)
                if (haveToScroll) Handler().postDelayed({
                    val rvMessages = findViewById<RecyclerView>(R.id.rvMessages)
                    rvMessages.scrollToPosition(rvMessages.adapter!!.itemCount - 1)
                }, 200)
            }
            ChangeType.UPDATE-> {
                chatAdapter?.notifyItemChanged(position)
            }
            ChangeType.REMOVE -> {
                chatAdapter?.notifyItemRemoved(position)
            }
            ChangeType.INSERT-> {
                chatAdapter?.notifyItemInserted(position)
                if (haveToScroll) Handler().postDelayed({
                    val rvMessages = findViewById<RecyclerView>(R.id.rvMessages)
                    rvMessages.scrollToPosition(rvMessages.adapter!!.itemCount - 1)
                }, 200)
            }
            ChangeType.CLEAN -> {
                chatAdapter?.notifyDataSetChanged()
            }
            // Inserts the range and then jumps to changeData.scrollToPosition at once, not to the
            // last row.
            ChangeType.ADDRANGE_WITH_NAVIGATE -> {
                chatAdapter?.notifyItemRangeInserted(position, count)
                findViewById<RecyclerView>(R.id.rvMessages).scrollToPosition(changeData.scrollToPosition)
            }
            ChangeType.TYPING -> {
                // The extra must be a SpannableString for typing events; any other type fails the
                // cast.
                findViewById<TextView>(R.id.tvSubTitle).text=changeData.extra as SpannableString
            }
            ChangeType.TYPING_STOP -> {
                // TYPING_STOP and LAST_ACTIVITY both restore the subtitle to the interactor's last
                // activity text.
                findViewById<TextView>(R.id.tvSubTitle).text=chat.lastActivity
            }
            ChangeType.LAST_ACTIVITY -> {
                findViewById<TextView>(R.id.tvSubTitle).text=chat.lastActivity
            }

        }

    }
    /**
     * Every error from the change stream shows the same generic error snackbar.
     */
    private fun handleErrors(e: Throwable ) {
        showErrorSnackbar(R.string.Errors, e, null)

    }

    /**
     * Starts a fresh instance instead of reusing this one: the extras are cached by the delegates
     * and the interactor is lazy, so the new intent would otherwise be ignored.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        finish()
        this.startActivity(intent)
    }


    override fun initViews() {
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Each key pressed on the custom keyboard is inserted at the cursor by onTextChanged.
        findViewById<HabarKeyboardView>(R.id.keyboardView).setView(this, object : HabarKeyboardView.OnKeyGetListener {
            override fun onKey(key: String) {
                onTextChanged(key)
            }
        })

        // Defaults to true: Enter sends unless it was turned off in chat settings.
        val isActivateEnterButtonSending = Prefs.getBoolean("KEY_CHAT_SETTINGS_ENTER", true)

        val etMessage = findViewById<EmojiEditText>(R.id.etMessage)
        // The view handles the touch first so that the cursor moves, then the chosen keyboard
        // opens; returning true consumes the event.
        etMessage.setOnTouchListener{ view, event ->
            view.onTouchEvent(event)
            showKeyboard()
            return@setOnTouchListener true
        }
        // An IME send action always sends. With the preference on, an Enter key event also sends.
        // Everything else falls through to normal editing.
        etMessage.setOnEditorActionListener { textView, actionID, keyEvent ->
            when {
                actionID == EditorInfo.IME_ACTION_SEND -> {
                    findViewById<View>(R.id.chat_button_send).callOnClick()
                    true
                }
                isActivateEnterButtonSending -> {
                    if (keyEvent.keyCode == KeyEvent.KEYCODE_ENTER) {
                        findViewById<View>(R.id.chat_button_send).callOnClick()
                        true
                    } else false
                }
                else -> false
            }

        }

        // Send-on-Enter needs a single-line field with a send action; otherwise multi-line input
        // keeps Enter for new lines and drops the Enter action.
        if (isActivateEnterButtonSending) {
            etMessage.inputType = InputType.TYPE_CLASS_TEXT
            etMessage.setSingleLine(true)
            etMessage.imeOptions = EditorInfo.IME_ACTION_SEND
        }else {
            etMessage.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            etMessage.setSingleLine(false)
            etMessage.imeOptions = EditorInfo.IME_FLAG_NO_ENTER_ACTION
        }


        // On focus the single-line mode is applied again and a keyboard is shown, then a new
        // ChatInputFocusListener gets the same focus change.
        etMessage.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                etMessage.setSingleLine(isActivateEnterButtonSending)
                showKeyboard()
            }
            ChatInputFocusListener(etMessage, this, isActivateEnterButtonSending).onFocusChange(etMessage, hasFocus)
        }

        val layoutManager = LinearLayoutManager(this)
        // Stacks rows from the bottom, so a short chat sits next to the input field.
        layoutManager.stackFromEnd = true
        val rvMessages = findViewById<RecyclerView>(R.id.rvMessages)
        rvMessages.layoutManager = layoutManager
        // The adapter shares chat.messageList. Its callbacks are: long press enters selection, tap
        // toggles selection or opens content, forward opens the picker for one row, and the last
        // opens access settings for a message.
        chatAdapter = MessageAdapter(this, chat.messageList, qbChat, query, { selectedItem ->
            onMessageLongPressed(selectedItem)
        }, { selectedItem ->
            if (isSelectedMessagesMode) {
                onMessageSelect(selectedItem)
            } else {
                onMessageClicked(selectedItem)
            }
        }, { selectedItem ->
            selectedItem.isSelected = true
            // The item is marked selected before the picker opens. This uses the same request code
            // as the resend button.
            val intent = Intent(this, SelectUserOrChatActivity::class.java)
            startActivityForResult(intent, REQUEST_FORWARD_MESSAGES)
        }, { selectedMessage ->
            showSelectAccessSettingsDialog(selectedMessage)
        })
        rvMessages.adapter = chatAdapter
        // A view keeps a single touch listener, so whichever of this and the one set in onCreate
        // is set last is the one that runs.
        rvMessages.setOnTouchListener { _, _ -> false }
        (rvMessages.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        // The wallpaper is a drawable resource id stored in prefs, with the pattern drawable as
        // default.
        val wallpaper = Prefs.getInt("KEY_CHAT_SETTINGS_WALLPAPER", R.drawable.chat_bg_pattern)
        findViewById<LinearLayout>(R.id.root).setBackgroundResource(wallpaper)

        //RecyclerView scroll listener: loading more items
        rvMessages.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // layoutManager.itemCount is the total number of rows, not just the visible ones.
                val visibleItemCount = layoutManager.itemCount
                val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()

                // Older messages load only when no load is running, the last row is not on screen
                // and the first visible row is within the threshold of the top. Example: 60 rows
                // showing 0 to 12 calls loadMore if canLoad allows.
                if (!chat.isLoading && lastVisibleItem < visibleItemCount - 1) {
                    if (firstVisibleItem - loadMoreItemsThreshold <= 0 && chat.canLoad) {
                        chat.loadMore()
                    }
                }

                // Counts rows below the last visible one; 100 rows with row 90 last visible gives
                // 10, which is over 5, so the jump button shows.
                val num = visibleItemCount - lastVisibleItem
                if (num > 5) {
                    findViewById<ImageButton>(R.id.chatScrollToBottomButton).makeVisible()
                } else {
                    findViewById<ImageButton>(R.id.chatScrollToBottomButton).makeGone()
                }
            }
        })


        initSelectToolbar()

        // Closing the reply preview also ends selection, through hideSelectedToolbar, which leaves
        // answer mode as well.
        findViewById<AnswerInfoView>(R.id.answerInfo).setListener(object : AnswerInfoView.AnswerInfoViewListener {
            override fun onClose() {
                if (isAnswerMessageMode) {
                    hideSelectedToolbar()
                }
            }
        })

        val voiceRecorderPanel = findViewById<VoiceRecorderView>(R.id.voiceRecorderPanel)
        val textMessagePanel = findViewById<LinearLayout>(R.id.textMessagePanel)
        // Each outcome stops the recorder and swaps back to the text panel; only send keeps the
        // recorded file and passes it to sendSound.
        voiceRecorderPanel.eventListener = object : VoiceRecorderView.SendPanelViewListener {
            override fun onSendButtonClicked() {
                voiceRecorderPanel.destroy()
                voiceRecorderPanel.makeGone()
                textMessagePanel.makeVisible()
                sendSound(voiceRecorderPanel.file)
            }

            override fun onCancelButtonClicked() {
                voiceRecorderPanel.destroy()
                voiceRecorderPanel.makeGone()
                textMessagePanel.makeVisible()

                if (voiceRecorderPanel.file.exists()) {
                    voiceRecorderPanel.file.delete()
                }
            }

            override fun onRemoveButtonClicked() {
                voiceRecorderPanel.destroy()
                voiceRecorderPanel.makeGone()
                textMessagePanel.makeVisible()

                if (voiceRecorderPanel.file.exists()) {
                    voiceRecorderPanel.file.delete()
                }
            }

        }

        rvMessages.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // With the custom keyboard, showKeyboard and hideKeyboard manage the send icon
                // instead.
                if (!isAndroidKeyboard) {
                    return
                }
                val r = Rect()
                rvMessages.getWindowVisibleDisplayFrame(r)
                // Example: a 1200 px visible frame on a 1920 px root gives 62.5, under 80, so the
                // send icon replaces the microphone while the system keyboard is open.
                val visibleHeight = (r.bottom - r.top).toFloat()
                val screenHeight = rvMessages.rootView.height

                // The microphone is hidden while the visible frame is below 80% of the root view height.
                if (visibleHeight / screenHeight * 100 < 80) {
                    hideMicrophone()
                } else {
                    showMicrophone()
                }
            }
        })

        // Uses data, which is the interactor's list by the time the button can be pressed.
        findViewById<ImageButton>(R.id.chatScrollToBottomButton).setOnClickListener {
            rvMessages.scrollToPosition(data.size - 1)
        }

        // The sticker button and postcard option appear only with the religion setting on.
        if (ReligionUtils.isReligionOn()) {
            findViewById<ImageButton>(R.id.chat_keyboard_sticker_btn).makeVisible()
            findViewById<LinearLayout>(R.id.postcardPick).makeVisible()
        } else {
            findViewById<ImageButton>(R.id.chat_keyboard_sticker_btn).makeGone()
            findViewById<LinearLayout>(R.id.postcardPick).makeGone()
        }


        // From here on data and the adapter share one list, which selection toggling and
        // forwarding depend on.
        data = chat.messageList
    }


    override fun onStop() {
        super.onStop()
        // Stops an active recording when the screen leaves the foreground; the recorded file stays
        // on disk.
        if (findViewById<VoiceRecorderView>(R.id.voiceRecorderPanel).visibility == View.VISIBLE) {
            hideVoiceRecorderPanel()
        }
        // Cleared here and set again in onStart, so the marker names this chat only while the
        // screen is started.
        ChatState.currentOpenedChatId = null
    }

    private fun initSelectToolbar() {
        // Pressing reply again while already in answer mode does nothing.
        findViewById<ImageView>(R.id.activity_chat_image_answer).setOnClickListener {
            if (!isAnswerMessageMode) {
                setEditTextToAnswerMode()
            }
        }

        findViewById<ImageView>(R.id.activity_chat_image_copy).setOnClickListener { copyToClipBoard() }

        // Delete and forward act only while connected; offline presses are ignored without a
        // message.
        findViewById<ImageView>(R.id.activity_chat_image_remove).setOnClickListener {
            if (NetworkConnectivityManager.isConnected()) {
                showDeleteDialog()
            }
        }

        findViewById<ImageView>(R.id.activity_chat_image_resend).setOnClickListener {
            if (NetworkConnectivityManager.isConnected()) {
                val intent = Intent(this@ChatActivity, SelectUserOrChatActivity::class.java)
                startActivityForResult(intent, REQUEST_FORWARD_MESSAGES)
            }
        }

        // The back arrow clears the selection and any open reply.
        findViewById<ImageView>(R.id.activity_chat_image_toolbar_select_back).setOnClickListener { hideSelectedToolbar() }

        // shareAttachment looks only at the first selected message.
        findViewById<ImageView>(R.id.activity_chat_image_share).setOnClickListener { shareAttachment() }
    }


    /**
     * Builds the reply preview from the first selected message: a sender label, then text or a
     * media preview by type. It then hides the attachment icons and expands the preview.
     */
    private fun setEditTextToAnswerMode() {
        // Nothing happens without a selected message.
        val chatMessage = data.firstOrNull { it.isSelected } ?: return
        val currentUserId = SharedPrefsHelper.getInstance().qbUser!!.id

        // The user's own message shows a fixed label; another sender shows their full name, or an
        // empty name when the user is unknown.
        if (currentUserId != chatMessage.message.senderId) {
            val answererName = UserHelper.getUserById(chatMessage.message.senderId)?.fullName ?: ""
            answerInfo.messageSenderName = answererName
        } else {
            answerInfo.messageSenderName = resources.getString(R.string.SenderNameForReplyMessage)
        }

        when (chatMessage.messageType) {
            MessageType.TEXT -> {
                answerInfo.textMessage = chatMessage.message.text
                answerInfo.answerType = AnswerInfoView.AnswerType.TEXT
            }
            MessageType.ANSWER -> {
                // Replies keep their text in the system info JSON, which is parsed with the same
                // Gson setup that shareAttachment uses.
                val systemInfo = chatMessage.message.systemInfo?.let { json ->
                    try {
                        GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                                .registerTypeAdapter(ChatMessageType::class.java, ChatMessageTypeDeserializer())
                                .create()
                                .fromJson(json, ChatMessageType::class.java)
                    } catch (e: Throwable) {
                        Log.e("json -> toObject", json, e)
                        null
                    }
                } as AnswerMessage

                answerInfo.textMessage = systemInfo.answerText ?: ""
                answerInfo.answerType = AnswerInfoView.AnswerType.TEXT
            }
            MessageType.SOUND_ATTACHMENT -> {
                answerInfo.answerType = AnswerInfoView.AnswerType.SOUND_MESSAGE
            }
            MessageType.IMAGE_ATTACHMENT -> {
                answerInfo.answerType = AnswerInfoView.AnswerType.IMAGE
                // Images use a soft cast, so missing info leaves previewUrl null; the video,
                // postcard, location and sticker branches cast without that fallback.
                val systemInfo = chatMessage.message.toSysInfo() as? ImageAttachment

                answerInfo.previewUrl = systemInfo?.previewUrl
            }
            MessageType.VIDEO_ATTACHMENT -> {
                answerInfo.answerType = AnswerInfoView.AnswerType.VIDEO
                val systemInfo = chatMessage.message.toSysInfo() as VideoAttachment

                answerInfo.previewUrl = systemInfo.previewUrl
            }
            MessageType.POST_CARD -> {
                answerInfo.answerType = AnswerInfoView.AnswerType.POSTCARD
                val systemInfo = chatMessage.message.toSysInfo() as PostCardAttachment

                answerInfo.previewUrl = systemInfo.url
            }
            MessageType.LOCATION -> {
                answerInfo.answerType = AnswerInfoView.AnswerType.LOCATION
                val systemInfo = chatMessage.message.toSysInfo() as LocationMessage

                answerInfo.previewUrl = systemInfo.url
            }
            MessageType.STICKER -> {
                answerInfo.answerType = AnswerInfoView.AnswerType.STICKER
                val systemInfo = chatMessage.message.toSysInfo() as StickerAttachment

                answerInfo.stickerId = systemInfo.id
            }
            MessageType.DOCUMENT_ATTACHMENT -> {
                answerInfo.answerType = AnswerInfoView.AnswerType.DOCUMENT
            }
            else -> {

            }
        }

        // Attachment icons stay hidden while the reply preview is open; setEditTextToNormalMode
        // shows them again.
        hideAttachmentIcons()

        answerInfo.prepareControls()
        answerInfo.expand()
        isAnswerMessageMode = true
    }

    /**
     * Leaves answer mode and resets the preview; the selection is cleared separately by
     * hideSelectedToolbar.
     */
    private fun setEditTextToNormalMode() {
        isAnswerMessageMode = false

        showAttachmentIcons()

        answerInfo.collapse()
        answerInfo.reset()
    }

    /**
     * UI
     */

    private fun hideSelectedToolbar() {
        // Only rows that were selected are redrawn, using their index in data as the adapter
        // position.
        data.forEachIndexed { index, chatMessageViewModel ->
            if (chatMessageViewModel.isSelected) {
                chatMessageViewModel.isSelected = false
                chatAdapter?.notifyItemChanged(index)
            }
        }
        activity_chat_container_toolbar_select.makeGone()

        isSelectedMessagesMode = false

        if (isAnswerMessageMode) {
            setEditTextToNormalMode()
        }
    }

    /**
     * Same teardown as the recorder's cancel path, except that the recorded file is kept.
     */
    private fun hideVoiceRecorderPanel() {
        voiceRecorderPanel.destroy()
        voiceRecorderPanel.makeGone()
        textMessagePanel.makeVisible()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The return-to-call bar found here is shown or hidden in onStart and driven by call
        // events.
        returnToCallView = findViewById(R.id.view_return_to_call)

        // Paired with removeConnectionListener in onDestroy.
        ChatHelper.addConnectionListener(chatConnectionListener)

        setSupportActionBar(toolbar)

        // Touching the list closes keyboards and the attachment panel; returning false lets the
        // list still scroll.
        rvMessages.setOnTouchListener { v, event ->
            hideKeyboard()
            hideAttachmentPanel()
            false
        }

        rvMessages.setHasFixedSize(true)

        // Creates the emoji popup and the keyboard-switch wiring, which restoreKeyboard later
        // needs when the menu is created.
        setupPopupKeyboard()
    }

    override fun onStart() {
        super.onStart()

        // While a call connection exists, header clicks are disabled; the timer starts only once
        // the call itself has started.
        if (callsManager.connectionStarted) {
            returnToCallView?.show()

            if (callsManager.callStarted) {
                returnToCallView?.startTimer(callsManager.callStartedAt)
            }

            blockUI()
        } else {
            returnToCallView?.hide()

            unBlockUI()
        }

        // An old selection is dropped on return, posted so that it runs after the rest of onStart.
        if (isSelectedMessagesMode) {
            Handler().post {
                hideSelectedToolbar()
            }
        }

        ChatState.currentOpenedChatId = chatModel.getChatId()

        // A flag set elsewhere asks once for the local list to be emptied, and is then reset.
        if (ChatState.historyWasRemoved) {
            chat.clearChat()
            ChatState.historyWasRemoved = false
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()

        ChatHelper.removeConnectionListener(chatConnectionListener)

        // If chat was never read, this access creates the interactor first and then destroys it.
        chat.destroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request codes handled by EasyImage
        if (requestCode == 9068 || requestCode == 4972) {
            // Picked or captured images go to the confirmation screen; a camera shot that was
            // canceled has its file deleted.
            EasyImage.handleActivityResult(requestCode, resultCode, data, this, object : DefaultCallback() {
                override fun onImagesPicked(files: MutableList<File>, source: EasyImage.ImageSource?, type: Int) {
                    sendImage(files)
                }

                override fun onCanceled(source: EasyImage.ImageSource?, type: Int) {
                    if (source === EasyImage.ImageSource.CAMERA) {
                        val photoFile = EasyImage.lastlyTakenButCanceledPhoto(this@ChatActivity)
                        photoFile?.delete()
                    }
                }
            })
            return
        }

        // Every request code below acts only on a successful result. A canceled forward picker
        // opened from a message row drops that row's selection.
        if (resultCode != Activity.RESULT_OK) {
            if (requestCode == REQUEST_FORWARD_MESSAGES && !isSelectedMessagesMode) {
                this.data.forEach { it.isSelected = false }
            }
            return
        }

        when (requestCode) {
            INTENT_REQUEST_PICK_MEDIA_FOR_IMAGE_MESSAGE ->
                GetFilepathFromUriTask(supportFragmentManager, this, requestCode).execute(data)

            // A camera result carries a URI; without one, the last camera file is wrapped in a new
            // intent for the task.
            INTENT_REQUEST_TAKE_MEDIA_FOR_IMAGE_MESSAGE -> {
                var file: File? = null
                var newIntent = data
                if (data != null && data.data != null) {
                    file = File(data.data?.path)
                } else {
                    file = ImageUtils.getLastUsedCameraFile()
                    newIntent = Intent()
                    newIntent.data = Uri.fromFile(file)
                }

                if (file == null) {
                    file = File(newIntent!!.data!!.path)
                }

                // Example: a 150,000,000-byte capture exceeds 100,000,000, so only the size toast
                // is shown and nothing is sent.
                val size = file.length()
                if (size > MAX_ATTACHMENT_SIZE) {
                    Toaster.longToast(getString(R.string.SizeOfAttachmentMoreThan100MB))
                } else {
                    GetFilepathFromUriTask(supportFragmentManager, this, requestCode).execute(newIntent)
                }
            }

            // A location result carries a Location and an optional place name; without a Location
            // nothing is sent and the panel stays open.
            INTENT_REQUEST_LOCATION -> {
                val gmsPlaceName = data?.getStringExtra(GOOGLE_PLACE_NAME)
                val mLocation = data?.getParcelableExtra<Location>(KEY_GOOGLE_PLACE)

                if (mLocation != null) {
                    chat.sendLocationMessage(mLocation, gmsPlaceName)
                    hideAttachmentPanel()
                }
            }

            REQUEST_DOCUMENT_PICK -> {
                if (data != null) {
                    var success = false
                    var isUnknownFormat = true
                    val uri = data.data

                    // Display name and size come from the provider; with an empty cursor the size
                    // stays 0 and the name null.
                    val returnCursor = contentResolver.query(uri, null, null, null, null, null)
                    var fileSize = 0
                    var fileName: String? = null

                    if (returnCursor != null && returnCursor.moveToFirst()) {
                        fileName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                        fileSize = returnCursor.getInt(returnCursor.getColumnIndex(OpenableColumns.SIZE))
                    }
                    returnCursor?.close()

                    // Example: a reported size of exactly 100,000,000 bytes fails this strict
                    // check and gets the size toast.
                    if (fileSize < MAX_ATTACHMENT_SIZE) {
                        // Keeps only the last path segment, so "a/b/report.pdf" becomes
                        // "report.pdf"; a missing or empty name becomes a random UUID.
                        fileName = fileName?.let { File(it).name }
                        if (fileName == null || fileName.isEmpty()) {
                            fileName = UUID.randomUUID().toString()
                        }

                        val root = Environment.getExternalStorageDirectory()
                        // Copies go into a documents folder under external storage, created when
                        // missing.
                        val dir = File(root, "HabarMessenger/media/documents")
                        if (!dir.exists()) {
                            dir.mkdirs()
                        }
                        val filePathNew = uniqueFile(dir, fileName)

                        // A file without an extension is reported as an unknown format
                        if (filePathNew.extension.isNotEmpty()) {
                            isUnknownFormat = false
                            // A name already taken in the folder gets a numbered suffix first,
                            // so the picked stream is copied to a new file.
                            if (!filePathNew.exists()) {
                                var inputStream: InputStream? = null
                                var outputStream: OutputStream? = null
                                try {
                                    inputStream = contentResolver.openInputStream(uri)
                                    outputStream = FileOutputStream(filePathNew)

                                    // Copies in 1024-byte chunks; success turns true at the first
                                    // chunk that has data.
                                    val array = ByteArray(1024)
                                    var length: Int

                                    while (inputStream.read(array).apply { length = this } > 0) {
                                        outputStream.write(array, 0, length)
                                        success = true
                                    }
                                } catch (e: Exception) {
                                    // The copy failed; the user is told the file can't be sent
                                    success = false
                                } finally {
                                    inputStream?.close()
                                    outputStream?.close()
                                }
                            } else {
                                success = true
                            }
                        }

                        // The outcome is chosen in this order. A copied file is sent.
                        // A name without an extension gives UnknownFileFormat. An extension with a
                        // failed or empty copy gives UnableToSendFile.
                        if (success) {
                            chat.sendDocumentMessage(filePathNew)
                        } else if (isUnknownFormat) {
                            Toaster.longToast(getString(R.string.UnknownFileFormat))
                        } else {
                            Toaster.longToast(getString(R.string.UnableToSendFile))
                        }
                    } else {
                        Toaster.longToast(getString(R.string.SizeOfAttachmentMoreThan100MB))
                    }

                    // The panel closes after every document result, whether it was sent or
                    // refused.
                    hideAttachmentPanel()
                }
            }

            REQUEST_FORWARD_MESSAGES -> {
                // Serves both the toolbar forward and the per-row forward, since both use this
                // request code.
                val items = data?.getParcelableExtra<SelectedItems>(EXTRA_QB_USERS)

                if (items != null) {
                    val extras = PersistableBundleCompat()
                    // The job gets the target chat ids, the selected message ids oldest first, and
                    // the target user ids. The resend runs in a background job started now, not on
                    // this screen.
                    extras.putStringArray(ResendMessageListJob.ARG_DIALOG_IDS, items.chatModelIds.toTypedArray())
                    // Example: messages selected at 10:05 and 09:30 are passed as the 09:30 id
                    // followed by the 10:05 id.
                    extras.putStringArray(ResendMessageListJob.ARG_MESSAGE_IDS,
                            this.data.filter { it.isSelected }
                                    .sortedBy { it.message.date }
                                    .map { it.message.id }
                                    .toTypedArray())
                    extras.putIntArray(ResendMessageListJob.ARG_USER_IDS, items.userModelIds.toIntArray())
                    JobRequest.Builder(ResendMessageListJob.TAG)
                            .setExtras(extras)
                            .startNow()
                            .build()
                            .schedule()

                    // Clears the selection that chose the forwarded messages.
                    hideSelectedToolbar()
                }
            }

            REQUEST_UPDATE_SETTINGS_ACCESS -> {
                val extras = data?.extras

                if (extras != null) {
                    // The state extra must be present; without it the cast fails.
                    val locationSharingState = extras.getSerializable(ARG_STATE) as LocationSharingState
                    // -1 means no user id came back, and the chat id is used instead when present.
                    val userId = extras.getInt(ARG_USER, -1)
                    val chatModelId = extras.getString(ARG_CHAT)
                    val message = extras.getString(ARG_MESSAGE)

                    if (userId != -1) {
                        chat.onSettingsAccessSelected(locationSharingState, userId, message)
                    } else if (chatModelId != null) {
                        chat.onSettingsAccessSelected(locationSharingState, chatModelId, message)
                    }
                }
            }

            REQUEST_SEND_IMAGES -> {
                // Each confirmed image is copied into the images media folder under its own name,
                // and the source is deleted; it is then sent with its caption.
                data?.getParcelableArrayListExtra<ImageFileViewModel>(KEY_FILES)?.forEach { model ->
                    val dir = File(Environment.getExternalStorageDirectory(), FileUtils.getMediaDirByType("IMAGES"))
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    val newFile = File(dir, model.file.name)
                    newFile.createNewFile()
                    FileUtils.copy(model.file, newFile)
                    model.file.delete()
                    chat.sendImageMessage(newFile, model.text)
                    hideAttachmentPanel()
                }
            }

            REQUEST_SEND_POSTCARD -> {
                // Waits 300 ms before showing the returned postcard and closing the panel.
                Handler().postDelayed({
                    val messageModel = data?.extras?.getParcelable<MessageModel>(KEY_SENDED_MESSAGE)
                    if (messageModel != null) {
                        // The returned model is only passed to showPostcardMessage; nothing is
                        // sent from this screen.
                        chat.showPostcardMessage(messageModel)
                    }
                    hideAttachmentPanel()
                }, 300)
            }

            // A missing list becomes an empty list before the dialog update.
            REQUEST_UPDATE_DIALOG ->
                requestUpdateDialog(data?.getSerializableExtra(EXTRA_QB_USERS) as ArrayList<QBUser>? ?: arrayListOf())
        }
    }

    /**
     * Stores the current model, which may differ from the launch extra after a ChatUpdated event.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_DIALOG_ID, chatModel.chatId)
        outState.putParcelable(KEY_CHAT, chatModel)
        super.onSaveInstanceState(outState)
    }

    /**
     * Back closes one layer per press, in this order: the custom keyboard, then the selection,
     * then the recorder. Only after that does the screen leave.
     */
    override fun onBackPressed() {
        when {
            findViewById<HabarKeyboardView>(R.id.keyboardView).visibility == View.VISIBLE ->
                findViewById<HabarKeyboardView>(R.id.keyboardView).makeGone()

            findViewById<AppBarLayout>(R.id.activity_chat_container_toolbar_select).visibility == View.VISIBLE -> hideSelectedToolbar()

            findViewById<VoiceRecorderView>(R.id.voiceRecorderPanel).visibility == View.VISIBLE -> hideVoiceRecorderPanel()

            else -> {
                // Group dialogs are left before the result with the dialog id is set and the
                // screen exits.
                releaseChat()
                sendDialogId()
                exit()
            }
        }
    }

    override fun onSessionCreated(success: Boolean) {
        // Chat setup waits for the session callback; the success flag is not checked.
        initChat()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.chat, menu)

        videoCallBtn = menu?.findItem(R.id.menu_chat_video_call)
        audioCallBtn = menu?.findItem(R.id.menu_chat_audio_call)
        // Keyboard state is restored once the menu exists; restoreKeyboard ends by hiding every
        // keyboard.
        restoreKeyboard()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?) = when (item?.itemId) {
        R.id.menu_chat_video_call -> {
            if (NetworkConnectivityManager.isConnected()) {
                onVideoClick()
            }
            true
        }

        R.id.menu_chat_audio_call -> {
            if (NetworkConnectivityManager.isConnected()) {
                onAudioClick()
            }
            true
        }

        // Consumed without any action; the attachment panel opens from ivMore.
        R.id.menu_chat_attach -> true

        // Up only finishes the screen, unlike back, which also leaves group dialogs and may return
        // to HomeActivity.
        android.R.id.home -> {
            finish()
            true
        }

        R.id.menu_location -> {
            // occupantsLocationAvailable has three states. True opens the users' map, and false
            // opens access settings. Null does nothing, and onPrepareOptionsMenu then hides the
            // item.
            if (chat.occupantsLocationAvailable == true) {
                startActivity<UsersLocationActivity>(KEY_USERS_IDS to qbChat.occupants)
            } else if (chat.occupantsLocationAvailable == false) {
                if (chatModel.type == QBDialogType.PRIVATE.code) {
                    // A private chat passes the other occupant's id; a group passes the dialog id.
                    startActivityForResult(Intent(this, ChatSettingsAccessListActivity::class.java)
                            .putExtra(ARG_USER, QbDialogUtils.getOccupantsWithoutMe(chatModel).first()),
                            REQUEST_UPDATE_SETTINGS_ACCESS)
                } else {
                   startActivityForResult(Intent(this, ChatSettingsAccessListActivity::class.java)
                                                  .putExtra(ARG_CHAT, qbChat.dialogId),
                            REQUEST_UPDATE_SETTINGS_ACCESS)
                }
            }
            true
        }

        R.id.menu_chat_clean -> {
            // The clean dialog stays open until the history request completes or fails.
            val cleanDialog = DialogUtils.createChatCleanDialog(this)
            cleanDialog.show()

            AnalyticsService.logClearingChats(listOf(chatModel))

            // An error only closes the dialog. The local chat is cleared only on
            // completion.
            chat.clearChatHistory()
                    .applySchedulers()
                    .subscribe(Action0 {
                        chat.clearChat()
                        cleanDialog.dismiss()
                    }, { _ -> cleanDialog.dismiss() })
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Stickers are sent at once, with no confirmation step.
     */
    override fun onStickerClick(sticker: Sticker) {
        chat.sendStickerMessage(sticker)
    }

  /**
   * Picked files are split by MIME type: images go to the confirmation screen, and anything else
   * is treated as a video. A null file does nothing.
   */
  override fun onImagePicked(requestCode: Int, file: File?) {
    if (file != null) {
      val pathFile = file.path
      val mimeType = ImageUtils.getMimeType(pathFile)
      if (mimeType.contains("image")) {
        sendImage(listOf(file))
      } else {
        // Videos are moved into the app's media folder before sending
        val dir = File(Environment.getExternalStorageDirectory(), FileUtils.getMediaDirByType("VIDEO"))
        if (!dir.exists()) {
          dir.mkdirs()
        }
        // The video keeps its file name in the media folder, and the picked original is deleted
        // after the copy.
        val newFile = File(dir, file.getName())
        newFile.createNewFile()
        FileUtils.copy(file, newFile)
        file.delete()
        sendVideo(newFile)
      }
    }
  }

  override fun onImagePickError(requestCode: Int, e: Exception?) {
    showErrorSnackbar(0, e, null)
  }

  /**
   * Clicks from the additional panel just close it.
   */
  override fun onClick() {
    closePanel()
  }

  /**
   * Leaves through exit() only, without the group leave and result that back performs.
   */
  @OnClick(R.id.ivBack)
  fun onBackClick() {
    exit()
  }

  /**
   * A chat opened from search finishes back to it; otherwise HomeActivity comes to the front, and
   * the activities above it are cleared.
   */
  private fun exit() {
    if (chatForSearch) {
      finish()
    } else {
      startActivity(Intent(this, HomeActivity::class.java)
          .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }
  }

  /**
   * Toggles the attachment panel and always hides the keyboard.
   */
  @OnClick(R.id.ivMore)
  fun attachPhoto() {
    if (expandableLayout.visibility == View.INVISIBLE) {
      expandableLayout.makeVisible()
    }
    toggleAttachmentPanel()
    hideKeyboard()
  }

  /**
   * EasyImage camera capture; the result comes back through the EasyImage branch of
   * onActivityResult.
   */
  @OnClick(R.id.imagePickButton)
  fun imagePick() {
    EasyImage.openCamera(this, 0)
  }

  @OnClick(R.id.videoPickButton)
  fun videoPick() {
    ImageUtils.startVideoCameraForResult(this)
  }

  /**
   * The gallery is opened with multiple picks allowed.
   */
  @OnClick(R.id.galleryPickButton)
  fun galleryPick() = onAttachmentsClick()

  /**
   * Offline presses show an error instead of opening the location picker.
   */
  @OnClick(R.id.locationPickButton)
  fun locationPick() {
    if (!NetworkConnectivityManager.isConnected()) {
      showSnackbarError(root, R.string.NetNotReachableError)
    } else {
      startActivityForResult<LocationActivity>(INTENT_REQUEST_LOCATION)
    }
  }

  /**
   * Offline presses show an error; otherwise the postcard list gets the current dialog id and
   * reports back under REQUEST_SEND_POSTCARD.
   */
  @OnClick(R.id.postcardPickButton)
  fun postcardPick() {
    if (!NetworkConnectivityManager.isConnected()) {
      showSnackbarError(root, R.string.NetNotReachableError)
    } else {
      val postcardIntent = intentFor<PostcardListActivity>()
      postcardIntent.putExtra("KEY_CURRENT_DIALOG_ID", dialogId)
      startActivityForResult(postcardIntent, REQUEST_SEND_POSTCARD)
    }
  }

  /**
   * Any MIME type can be picked; the result is handled as REQUEST_DOCUMENT_PICK.
   */
  @OnClick(R.id.filePickButton)
  fun fileClick() {
    val intent = Intent()
    intent.action = Intent.ACTION_OPEN_DOCUMENT
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    intent.type = "*/*"
    startActivityForResult(intent, 181)
  }

  @OnClick(R.id.expandableLayout)
  fun expandableLayoutClick() {
    toggleAttachmentPanel()
  }

  /**
   * Opens only when the popup exists and is not showing; in every other case it tries to dismiss
   * it.
   */
  @OnClick(R.id.ivSmiles)
  fun ivSmilesClick() = if (emojiPopup?.isShowing == false) showEmojiPopup() else hideEmojiPopup()

  private fun showEmojiPopup() {
    changeEmojiKeyboardIcon(ivSmiles, R.drawable.ic_keyboard_white_24dp)
    // With no keyboard open, the field is focused and the popup waits to show until the keyboard
    // opens; otherwise it shows at once.
    if (emojiPopup?.isKeyboardOpen == false) {
      etMessage.isFocusableInTouchMode = true
      etMessage.requestFocus()
      emojiPopup?.showAtBottomPending()
      showKeyboard()
    } else {
      emojiPopup?.showAtBottom()
    }
  }

  private fun hideEmojiPopup() {
    if (emojiPopup?.isShowing == true) emojiPopup?.dismiss()
  }

  /**
   * Clicks on the ripple area close the additional panel.
   */
  @OnClick(R.id.rippleView)
  fun closePanel() {
    chatAdditionalPanel.visibility = View.GONE
  }

  /**
   * A private chat opens the other occupant's profile; any other type opens group info with the
   * model.
   */
  @OnClick(R.id.tvChatName, R.id.ivChatPhoto, R.id.tvChatStatus)
  fun openUserProfile() {
    if (chatModel.type == QBDialogType.PRIVATE.code) {
      startActivity(
          UserProfileActivity.getIntent(this, QbDialogUtils.getOccupantsWithoutMe(chatModel)[0],
              chatModel.chatId))
    } else {
      startActivity<GroupInfoActivity>("KEY_CHAT" to chatModel)
    }
  }

  /**
   * The button records voice while the microphone icon is shown, and sends the typed text
   * otherwise; see isMicrophoneAvailable.
   */
  @OnClick(R.id.ivSend)
  fun onSendChatClick() {
    if (isMicrophoneAvailable) {
      hideAttachmentPanel()
      // Each recording gets a new random name with the .aac extension in the audio folder.
      val audioDir = File(Environment.getExternalStorageDirectory(), "HabarMessenger/media/audio")
      if (!audioDir.exists()) {
        audioDir.mkdirs()
      }
      voiceRecorderPanel.file = File(audioDir, UUID.randomUUID().toString() + ".aac")
      voiceRecorderPanel.makeVisible()
      textMessagePanel.makeGone()
      voiceRecorderPanel.startRecording()
    } else {
      // Trims every character up to and including space, so whitespace-only input sends nothing.
      val messageText = etMessage.text.toString().trim({ it <= ' ' })
      if (!TextUtils.isEmpty(messageText)) {
        // A reply goes against the first selected message and then ends answer mode.
        if (isAnswerMessageMode) {
          sendAnswerMessage(messageText)
          setEditTextToNormalMode()
        } else {
          sendChatMessage(messageText)
        }
        // The field is cleared only after a send, and any selection ends with it.
        etMessage.setText("")
        if (isSelectedMessagesMode) {
          hideSelectedToolbar()
        }
      }
      // The attachment panel closes even when nothing was sent.
      hideAttachmentPanel()
    }
  }

  @OnClick(R.id.ivSticker)
  fun onStickersClick() {
    if (stickerPopupWindow.isShowing) {
      hideStickersPopupWindow()
    } else {
      showStickersPopupWindow()
    }
  }

  /**
   * Only updates for this chat replace the model and refresh the header.
   */
  @Subscribe
  fun onGroupUpdated(event: ChatUpdated) {
    if (event.chatModel.chatId == chatModel.chatId) {
      chatModel = event.chatModel
      fillInfo()
    }
  }

  /**
   * Call intents arriving on the bus are started unchanged.
   */
  @Subscribe
  fun onNeedIntent(intent: OnCallIntent) = startActivity(intent.intent)

  /**
   * Image and video load progress is forwarded to the adapter, which updates the matching rows.
   */
  @Subscribe
  fun onImageLoadProgress(event: LoadImageAttachment) {
    chatAdapter?.updateImageAttachment(event)
  }

  @Subscribe
  fun onVideoLoadProgress(event: LoadVideoAttachment) {
    chatAdapter?.updateVideoAttachment(event)
  }

  /**
   * Delivered on the main thread, since every branch touches views or starts the service.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onCallEvent(event: CallsEvent) {
    when (event.type) {
      CallsEvent.CallType.RETURN_TO_CALL -> {
        startBackgroundService()
      }
      CallsEvent.CallType.CALL_ACCEPTED -> {
        returnToCallView?.startTimer(callsManager.callStartedAt)
      }
      CallsEvent.CallType.START_VIDEO_CALL -> onVideoClick()
      CallsEvent.CallType.START_AUDIO_CALL -> onAudioClick()
      CallsEvent.CallType.END_CALL -> {
        returnToCallView?.hide()
      }
      else -> {
      }
    }
  }

  /**
   * Status changes for other chats are ignored.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  fun onMessageStatusChanged(event: MessageStatusChanged) {
    if (chatModel.chatId == event.messageModel.chatId) {
      chat.updateMessageStatus(event.messageModel)
    }
  }

  @Subscribe
  fun onMessageEvent(event: MessageEvent) {
    // Messages for another chat raise a notification instead of being shown here
    if (event.chatId != chatModel.chatId && !CollectionsUtil.isEmpty(event.messages)) {
      // With no unread messages, this return also skips marking this chat's messages read below.
      if (ChatHelper.unreadMessageCount == 0) return
      ChatNotificationUtils.showNotification(event.messages.get(0))
    }
    // Marks this chat's messages read after every event, including events for this chat.
    ChatHelper.readDialogMessages(chatModel.chatId)
  }

  /**
   * Resets the interactor's paging counters before loading from the start.
   */
  fun requestLoadChatHistory() {
    chat.clearChat()
    chat.downloadedFromRemote = 0
    chat.needToUseDate = false
    chat.loadMore()
  }

  /**
   * Users load only after a successful join; a failure keeps the error snackbar for a later
   * success to dismiss.
   */
  fun requestJoinGroupChat() {
    ChatHelper.join(qbChat, object : QBEntityCallback<Void> {
      override fun onSuccess(result: Void?, bundle: Bundle?) {
        if (snackbar != null) {
          snackbar?.dismiss()
        }
        requestLoadDialogUsers()
      }

      override fun onError(e: QBResponseException?) {
        snackbar = showErrorSnackbar(R.string.ConnectionError, e, null)
      }
    })
  }

  fun requestUpdateDialog(selectedUsers: ArrayList<QBUser>) {
    // The callback gets the requested users together with this activity.
    ChatHelper.updateDialogUsers(qbChat, selectedUsers, UpdateDialogCallback(this, selectedUsers))
  }

  fun requestLoadDialogUsers() {
    ChatHelper.getUsersFromDialog(qbChat, LoadDialogUsersCallback(this))
  }

  private fun changeEmojiKeyboardIcon(iconToBeChanged: ImageView, drawableResourceId: Int) {
    iconToBeChanged.setImageResource(drawableResourceId)
  }

  /**
   * Another active call blocks a new one. When the bus has a subscriber for OnNeedCallIntent, the
   * request goes to it; otherwise the call service starts directly.
   */
  private fun onAudioClick() {
    if (callsManager.isOtherCallStarted(true, chatModel.chatId)) {
      Toaster.longToast(R.string.CallsFinishToStartNew)
      return
    }
    if (EventBus.getDefault().hasSubscriberForEvent(OnNeedCallIntent::class.java)) {
      EventBus.getDefault().post(OnNeedCallIntent())
    } else {
      callsManager.isAudioCall = true
      startBackgroundService()
    }
  }

  /**
   * Same path as onAudioClick, with the audio flag cleared so that the service starts a video
   * call.
   */
  private fun onVideoClick() {
    if (callsManager.isOtherCallStarted(false, chatModel.chatId)) {
      Toaster.longToast(R.string.CallsFinishToStartNew)
      return
    }
    if (EventBus.getDefault().hasSubscriberForEvent(OnNeedCallIntent::class.java)) {
      EventBus.getDefault().post(OnNeedCallIntent())
    } else {
      callsManager.isAudioCall = false
      startBackgroundService()
    }
  }

  private fun startBackgroundService() {
    // Calls every occupant of the chat except the current user
    val myId = SharedPrefsHelper.getInstance().getQbUser()!!.id
    // The video flag is the inverse of isAudioCall, and the dialog id is read from the launch
    // intent.
    startService(BackgroundService.getCallIntent(this, !callsManager.isAudioCall,
        chatModel.occupants.filter { it != myId },
        intent.getStringExtra("KEY_DIALOG_ID")))
  }

  /**
   * Saves the choice as -1 for the system keyboard or as the custom keyboard's ordinal. It shows
   * the emoji button only for the custom keyboard, then opens the chosen keyboard.
   */
  private fun setKeyboardState(isSystem: Boolean) {
    emojiPopup?.dismiss()
    emojiPopup?.setAndroidKeyboard(isSystem)
    if (isSystem) {
      SharedPrefsHelper.getInstance().saveKeyBoard(-1)
    } else {
      SharedPrefsHelper.getInstance().saveKeyBoard(keyboardView.getCurrentKeyboard().ordinal)
    }
    ivSmiles.makeVisibleOrGone(!isSystem)
    showKeyboard()
  }

    /**
     * Flips between the system and custom keyboard and applies the new state at once.
     */
    private fun keyboardSwitchClick() {
        isAndroidKeyboard = !isAndroidKeyboard
        setKeyboardState(isAndroidKeyboard)
    }

    /**
     * The result carries the dialog id under the same key used for launching.
     */
    private fun sendDialogId() {
        val intent = Intent()
        intent.putExtra("KEY_DIALOG_ID", chatModel.chatId)
        setResult(RESULT_OK, intent)
    }

    /**
     * The system keyboard hides the custom view and asks for soft input. The custom keyboard does
     * the reverse, and also hides the attachment icons and switches send to text mode.
     */
    private fun showKeyboard() {
        etMessage.requestFocus()
        val mInputManager = getSystemService(
                Activity.INPUT_METHOD_SERVICE) as InputMethodManager

        if (isAndroidKeyboard) {
            keyboardView.visibility = View.GONE
            // The flag value 1 matches InputMethodManager.SHOW_IMPLICIT.
            mInputManager.showSoftInput(etMessage, 1)
        } else {
            mInputManager.hideSoftInputFromWindow(etMessage.windowToken,
                    InputMethodManager.RESULT_UNCHANGED_SHOWN)
            keyboardView.makeVisible()
            hideAttachmentIcons()
            hideMicrophone()
        }
    }

    private fun onAttachmentsClick() {
        EasyImage.configuration(this).setAllowMultiplePickInGallery(true)
        EasyImage.openGallery(this, 0)
    }

    /**
     * Inserts the key at the cursor and moves the cursor one place right: "ab|c" with "x" gives
     * "abx|c". Selected text is kept, since only selectionStart is used.
     */
    private fun onTextChanged(symbol: String) {
        val cursorPosition = etMessage.selectionStart
        val oldText = etMessage.text.toString()
        etMessage.setText(StringBuilder()
                .append(oldText.substring(0, cursorPosition))
                .append(symbol)
                .append(oldText.substring(cursorPosition))
                .toString())

        etMessage.setSelection(cursorPosition + 1)
    }

    /**
     * Any exception from the interactor becomes a logged warning and a short toast.
     */
    private fun sendChatMessage(text: String) {
        try {
            chat.sendTextMessage(text)
        } catch (e: Throwable) {
            Log.w(TAG, e)
            Toaster.shortToast(getString(R.string.CantSendMessageYouNotConnected))
        }
    }

    /**
     * The reply targets the first selected row; with none, first throws and the same catch shows
     * the toast.
     */
    private fun sendAnswerMessage(text: String) {
        try {
            val messageToDelivered = data.first { it.isSelected }
            chat.sendAnswerMessage(messageToDelivered.message as MessageModel, text)
        } catch (e: Throwable) {
            Log.w(TAG, e)
            Toaster.shortToast(getString(R.string.CantSendMessageYouNotConnected))
        }
    }

    /**
     * Files go to the confirmation screen with the chat title as receiver name, and come back
     * under REQUEST_SEND_IMAGES.
     */
    private fun sendImage(files: List<File>) {
        val intent = Intent(this, SendImageConfirmActivity::class.java)
        intent.putExtra("FILES_KEY", files.toTypedArray() as Serializable)
        startActivityForResult(intent.putExtra("RECEIVER_KEY", tvTitle.text.toString()), REQUEST_SEND_IMAGES)
    }

    private fun sendVideo(videoFile: File) {
        chat.sendVideoMessage(videoFile)
        hideAttachmentPanel()
    }

    /**
     * Reads the waveform and duration from the recorder before the size check, so both come from
     * the just-finished recording.
     */
    private fun sendSound(soundFile: File) {
        val audioWaveForm = voiceRecorderPanel.audioRecorder.createWaveForm(37)
        val recordedMediaLength = voiceRecorderPanel.audioRecorder.getDurationInSeconds()
        // Files over MAX_ATTACHMENT_SIZE bytes are deleted and never sent.
        if (soundFile.length() > MAX_ATTACHMENT_SIZE) {
            Toaster.longToast(getString(R.string.SizeOfAttachmentMoreThan100MB))
            soundFile.delete()
        } else {
            chat.sendSoundMessage(soundFile, recordedMediaLength, audioWaveForm)
        }
    }

    /**
     * Group chats join when online and otherwise load local history, and private chats load
     * history. Other types close the screen. History loads only once the adapter exists.
     */
    private fun initChat() {
        when (chatModel.type) {
            QBDialogType.GROUP.code, QBDialogType.PUBLIC_GROUP.code -> {
                fillInfo()
                if (NetworkConnectivityManager.isConnected()) {
                    requestJoinGroupChat()
                } else if (chatAdapter != null) {
                    requestLoadChatHistory()
                }
            }
            QBDialogType.PRIVATE.code -> {
                fillInfo()
                if (chatAdapter != null) {
                    requestLoadChatHistory()
                }
            }
            else -> {
                Toaster.shortToast(R.string.ChatUnsupportedType)
                finish()
            }
        }
    }

    private fun leaveGroupDialog() {
        ChatHelper.leaveChatDialog(qbChat)
    }

    /**
     * Private chats have nothing to leave; every other type leaves the dialog.
     */
    private fun releaseChat() {
        if (chatModel.type != QBDialogType.PRIVATE.code) {
            leaveGroupDialog()
        }
    }

    /**
     * Returns the first free name by adding (1), (2) and so on: with report.pdf and report(1).pdf
     * present it gives report(2).pdf, and for notes without extension notes(1).
     */
    private fun uniqueFile(dir: File, name: String): File {
        val base = File(name).nameWithoutExtension
        val ext = File(name).extension
        var file = File(dir, name)
        var index = 1
        while (file.exists()) {
            file = File(dir, if (ext.isEmpty()) "$base($index)" else "$base($index).$ext")
            index++
        }
        return file
    }

    /**
     * The subtitle shows the user list unless it equals the title; nothing changes when there is
     * no action bar.
     */
    private fun fillInfo() {
        val title = QbDialogUtils.getDialogName(chatModel)
        val subTitle = QbDialogUtils.getDialogUsers(chatModel)
        supportActionBar?.let {
            tvTitle.text = title
            if (title != subTitle) {
                tvSubTitle.text = subTitle
            }
            else tvSubTitle.text = ""

            rtAvatar.setModel(chatModel)

        }
    }

    /**
     * Hides both keyboards and the emoji popup and parks focus on a dummy view. It then restores
     * the attachment icons and the microphone.
     */
    private fun hideKeyboard() {
        window?.run {
            if (decorView != null) {
                val mInputManager = getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
                mInputManager.hideSoftInputFromWindow(decorView.windowToken, InputMethodManager.RESULT_UNCHANGED_SHOWN)
            }
        }
        keyboardView.visibility = View.GONE
        dummy_focusable.requestFocus()
        emojiPopup?.dismiss()
        showAttachmentIcons()
        showMicrophone()
    }

    private fun setupPopupKeyboard() {
        // The popup is anchored to the root view and works together with the custom keyboard view.
        emojiPopup = EmojiconsPopup(root, this, keyboardView)
        emojiPopup!!.setAnimationStyle(R.style.SlideInBottomPopupAnim)
        emojiPopup!!.addListenerOnSizeForKeyboard()
        emojiPopup!!.setOnDismissListener { changeEmojiKeyboardIcon(ivSmiles, R.drawable.ic_chat_smiles) }
        emojiPopup!!.setOnEmojiconClickedListener { emojicon ->
            if (emojicon == null) {
                return@setOnEmojiconClickedListener
            }

            // With no cursor the emoji is appended; otherwise it replaces the selection in either
            // direction, so start 5 and end 2 replace characters 2 to 5.
            val start = etMessage.selectionStart
            val end = etMessage.selectionEnd
            if (start < 0) {
                etMessage.append(emojicon.emoji)
            } else {
                etMessage.text.replace(Math.min(start, end), Math.max(start, end), emojicon.emoji, 0, emojicon.emoji.length)
            }
        }

        // Emulates a delete key press coming from a soft keyboard
        emojiPopup!!.setOnEmojiconBackspaceClickedListener {
            val event = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                    KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE)
            etMessage.dispatchKeyEvent(event)
        }

        // The emoji popup closes whenever the keyboard hides.
        emojiPopup!!.setKeyboardHideListener { hideEmojiPopup() }

        keyboardView.setOnKeyboardSwitchedListener(object : OnKeyboardSwitchedListener {
            override fun onKeyboardSwitch(keyboard: Keyboards) {
                hideEmojiPopup()
                // Only the custom keyboard switches languages, so the state is the custom one.
                setKeyboardState(false)
            }
        })
    }

    /**
     * -1 in prefs selects the system keyboard, and any other value names a custom keyboard
     * language. The method ends by hiding all keyboards, so the screen opens without one.
     */
    private fun restoreKeyboard(){
        val lastSelectedKeyboard = SharedPrefsHelper.getInstance().selectedKeyBoard
        isAndroidKeyboard = lastSelectedKeyboard == -1
        if (isAndroidKeyboard) {
            setKeyboardState(isAndroidKeyboard)
        } else {
            setKeyboardState(isAndroidKeyboard)
            keyboardView.setKeyboardByLang(lastSelectedKeyboard)
        }
        hideKeyboard()
    }

    /**
     * Same pattern as showEmojiPopup: show at once over an open keyboard, or focus the field and
     * wait for the keyboard.
     */
    private fun showStickersPopupWindow() {
        if (stickerPopupWindow.isKeyboardOpen) {
            stickerPopupWindow.showAtBottom()
        } else {
            etMessage.isFocusableInTouchMode = true
            etMessage.requestFocus()
            stickerPopupWindow.showAtBottomPending()
            showKeyboard()
        }

        chat_keyboard_sticker_btn.setImageResource(R.drawable.ic_keyboard_white_24dp)
    }

    /**
     * Returns whether a popup was closed, so a caller can tell whether the press was consumed.
     */
    fun hideStickersPopupWindow(): Boolean {
        if (stickerPopupWindow.isShowing) {
            stickerPopupWindow.dismiss()
            chat_keyboard_sticker_btn.setImageResource(R.drawable.ic_chat_stickers)

            return true
        } else {
            return false
        }
    }

    /**
     * During a call the header views are not clickable, so the profile cannot be opened; unBlockUI
     * reverses this.
     */
    private fun blockUI() {
        rtAvatar.isClickable = false
        tvTitle.isClickable = false
        tvSubTitle.isClickable = false
    }

    private fun unBlockUI() {
        rtAvatar.isClickable = true
        tvTitle.isClickable = true
        tvSubTitle.isClickable = true
    }

    /**
     * The sticker button collapses while the photo button only turns invisible and keeps its
     * space.
     */
    private fun hideAttachmentIcons() {
        chat_keyboard_sticker_btn.makeGone()
        chat_keyboard_text_photo_btn.makeInvisible()
    }

    private fun showAttachmentIcons() {
        if (ReligionUtils.isReligionOn()) {
            chat_keyboard_sticker_btn.makeVisible()
        }
        chat_keyboard_text_photo_btn.makeVisible()
    }

    /**
     * Microphone mode: the next send press starts a recording.
     */
    private fun showMicrophone() {
        ivSend.setImageResource(R.drawable.microphone_for_chat)
        isMicrophoneAvailable = true
    }

    private fun hideMicrophone() {
        ivSend.setImageResource(R.drawable.ic_send_vector_big_white)
        isMicrophoneAvailable = false
    }

    private fun makeVisible(view: View) = view.makeVisible()
    private fun makeGone(view: View) = view.makeGone()

    /**
     * A long press opens selection mode and toggles the pressed row.
     */
    private fun onMessageLongPressed(selectedItem: ChatMessageViewModel) {
        makeVisible(activity_chat_container_toolbar_select)
        isSelectedMessagesMode = true
        onMessageSelect(selectedItem)
    }

    /**
     * Opens a viewer chosen by type from the locally stored attachment; rows without a local path
     * do nothing.
     */
    private fun onMessageClicked(selectedItem: ChatMessageViewModel) {
        val message = selectedItem.message
        when (selectedItem.messageType) {
            MessageType.IMAGE_ATTACHMENT -> {
                val attachment = (message as MessageModel).toSysInfo() as? ImageAttachment
                val uri = message.attachmentModels.firstOrNull()?.localPath
                if (uri != null) {
                    // The local path is given the file scheme before being passed to the image
                    // viewer.
                    AttachmentImageActivity.start(this, "file://$uri", attachment?.text)
                }
            }
            MessageType.VIDEO_ATTACHMENT -> {
                val uri = message.attachmentModels.firstOrNull()?.localPath
                if (uri != null) {
                    AttachmentVideoActivity.start(this, uri)
                }
            }
            MessageType.POST_CARD -> {
                val attachment = (message as MessageModel).toSysInfo() as PostCardAttachment
                AttachmentImageActivity.start(this, attachment.url, attachment.text)
            }
            MessageType.LOCATION -> {
                val locations = (message as MessageModel).toSysInfo() as LocationMessage

                // Example: latitude 55.75, longitude 37.61 and signature Home give
                // geo:55.75,37.61?q=55.75,37.61(Home).
                val uri =
                    "geo:${locations.latitude},${locations.longitude}?q=${locations.latitude}," +
                            "${locations.longitude}(${locations.signature ?: ""})"
                val mapIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                // Limited to one package; when that app is not installed nothing opens.
                mapIntent.setPackage("com.google.android.apps.maps")
                if (mapIntent.resolveActivity(packageManager) != null) {
                    startActivity(mapIntent)
                }
            }
            MessageType.DOCUMENT_ATTACHMENT -> {
                val uri = message.attachmentModels.firstOrNull()?.localPath
                if (uri != null) {
                    val mime = MimeTypeMap.getSingleton()
                    // The MIME type comes from the extension; an unknown extension gives a null
                    // type.
                    val ext = File(Uri.parse(message.attachmentModels.first().localPath).path)
                        .extension
                    val type = mime.getMimeTypeFromExtension(ext)

                    try {
                        // A FileProvider URI with read permission goes to a viewer. Any failure,
                        // including no app able to open it, falls back to UnknownFileActivity with
                        // the raw path.
                        val data = FileProvider.getUriForFile(
                            this,
                            getString(R.string.file_provider_authority),
                            File(Uri.parse(message.attachmentModels.first().localPath).path)
                        )
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(data, type)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.run {
                            startActivity(this)
                        }
                    } catch (e: Exception) {
                        startActivity(UnknownFileActivity.createIntent(this, uri.toString()))
                    }
                }
            }
            else -> {
            }
        }
    }

    /**
     * Title and visibility follow the same three states that onOptionsItemSelected uses for this
     * item.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val gotoLocation = menu?.findItem(R.id.menu_location)
        if (chat.occupantsLocationAvailable == true) {
            gotoLocation?.setTitle(R.string.ActionGotoLocation)
            gotoLocation?.isVisible = true
        } else if (chat.occupantsLocationAvailable == false) {
            gotoLocation?.setTitle(R.string.ExchangeLocationTitle)
            gotoLocation?.isVisible = true
        } else {
            gotoLocation?.isVisible = false
        }
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Rows are matched by message equality, toggled and redrawn. An empty selection closes the
     * toolbar and leaves selection mode; otherwise the count is updated.
     */
    private fun onMessageSelect(selectedItem: ChatMessageViewModel) {
        val d = data.firstOrNull {
            it.message == selectedItem.message
        }

        if (d == null) return
        val index = data.indexOf(d)
        d.isSelected = !d.isSelected
        chatAdapter?.notifyItemChanged(index)

        val selectedItems = data.filter {
            it.isSelected
        }
        filterItems(selectedItems)

        if (selectedItems.isEmpty()) {
            makeGone(activity_chat_container_toolbar_select)
            isSelectedMessagesMode = false
        } else {
            activity_chat_text_view_toolbar_select_count.text = selectedItems.size.toString()
        }

    }

    /**
     * With one row, the buttons depend on its type. With several rows, reply and share are hidden,
     * and copy shows only when every row is text.
     */
    private fun filterItems(selectedItems: List<ChatMessageViewModel>) {
        var notTextMsg: ChatMessageViewModel? = null

        if (selectedItems.size == 1) {
            when (selectedItems.first().messageType) {
                MessageType.TEXT -> {
                    makeVisible(activity_chat_image_answer)
                    makeVisible(activity_chat_image_remove)
                    makeVisible(activity_chat_image_copy)
                    makeVisible(activity_chat_image_resend)
                    makeGone(activity_chat_image_share)
                }
                MessageType.STICKER -> {
                    makeVisible(activity_chat_image_answer)
                    makeVisible(activity_chat_image_remove)
                    makeGone(activity_chat_image_copy)
                    makeVisible(activity_chat_image_resend)
                    makeVisible(activity_chat_image_share)
                }
                MessageType.POST_CARD -> {
                    makeVisible(activity_chat_image_answer)
                    makeVisible(activity_chat_image_remove)
                    makeGone(activity_chat_image_copy)
                    makeVisible(activity_chat_image_resend)
                    makeVisible(activity_chat_image_share)
                }
                MessageType.LOCATION_RIGHT -> {
                    makeGone(activity_chat_image_answer)
                    makeVisible(activity_chat_image_remove)
                    makeGone(activity_chat_image_copy)
                    makeVisible(activity_chat_image_resend)
                    makeGone(activity_chat_image_share)
                }
                MessageType.LOCATION -> {
                    makeVisible(activity_chat_image_answer)
                    makeVisible(activity_chat_image_remove)
                    makeGone(activity_chat_image_copy)
                    makeVisible(activity_chat_image_resend)
                    makeVisible(activity_chat_image_share)
                }
                MessageType.IMAGE_ATTACHMENT, MessageType.VIDEO_ATTACHMENT -> {
                    makeVisible(activity_chat_image_answer)
                    makeVisible(activity_chat_image_remove)
                    makeGone(activity_chat_image_copy)
                    makeVisible(activity_chat_image_resend)
                    makeVisible(activity_chat_image_share)
                }
                MessageType.DOCUMENT_ATTACHMENT -> {
                    makeVisible(activity_chat_image_answer)
                    makeVisible(activity_chat_image_remove)
                    makeGone(activity_chat_image_copy)
                    makeVisible(activity_chat_image_resend)
                    makeVisible(activity_chat_image_share)
                }
                MessageType.SOUND_ATTACHMENT -> {
                    makeVisible(activity_chat_image_answer)
                    makeVisible(activity_chat_image_remove)
                    makeGone(activity_chat_image_copy)
                    makeVisible(activity_chat_image_resend)
                    makeGone(activity_chat_image_share)
                    // The later call wins, so share ends up visible for voice messages.
                    makeVisible(activity_chat_image_share)
                }
                MessageType.CALL -> {
                    makeGone(activity_chat_image_answer)
                    makeVisible(activity_chat_image_remove)
                    makeGone(activity_chat_image_copy)
                    makeVisible(activity_chat_image_resend)
                    makeGone(activity_chat_image_share)
                }
                else -> {
                    makeVisible(activity_chat_image_answer)
                    makeVisible(activity_chat_image_remove)
                    makeGone(activity_chat_image_copy)
                    makeVisible(activity_chat_image_resend)
                    makeGone(activity_chat_image_share)
                }
            }
        } else {

            // Only whether any non-text row exists matters; the last one found is kept.
            selectedItems.forEach {
                if (it.messageType != MessageType.TEXT) {
                    notTextMsg = it
                }
            }
            if (notTextMsg != null) {
                makeGone(activity_chat_image_answer)
                makeVisible(activity_chat_image_remove)
                makeGone(activity_chat_image_copy)
                makeVisible(activity_chat_image_resend)
                makeGone(activity_chat_image_share)
            } else {
                // The remove button keeps the visibility it last had.
                makeGone(activity_chat_image_answer)
                makeVisible(activity_chat_image_copy)
                makeVisible(activity_chat_image_resend)
                makeGone(activity_chat_image_share)
            }
            // A reply needs exactly one row, so a multiple selection leaves answer mode.
            if (isAnswerMessageMode) setEditTextToNormalMode()
        }
    }

    private fun showDeleteDialog() {
        // The selection is captured when the dialog opens; confirming deletes exactly these rows.
        val filteredData = data.filter { it.isSelected }
        val message = getDialogMessage(filteredData)
        MaterialDialog.Builder(this)
                .content(message)
                .positiveText(R.string.DialogOk)
                .negativeText(R.string.ButtonCancel)
                .onPositive { dialog, which ->
                    chat.deleteMessages(filteredData.map { it.message })
                    hideSelectedToolbar()
                }
                .show()
    }


    /**
     * Copies only text rows, each followed by a carriage return and line feed, so "hi" and "ok"
     * give two lines. It then ends the selection.
     */
    private fun copyToClipBoard() {
        var resultString = ""
        val resultList = data.filter { it.isSelected }
        resultList.filter { it.messageType == MessageType.TEXT }.forEach {
            resultString += it.message.text + "\r\n"
        }
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("", resultString)
        clipboard.primaryClip = clip
        hideSelectedToolbar()
    }

    /**
     * Shares the content of the first selected message, chosen by the type parsed from its system
     * info.
     */
    private fun shareAttachment() {
        val chatMessageType: ChatMessageType?
        val message1 = data.filter { it.isSelected }.firstOrNull()?.message
        val systemInfo = message1?.systemInfo
        chatMessageType = if (message1 != null && systemInfo != null) {
            try {
                GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .registerTypeAdapter(ChatMessageType::class.java, ChatMessageTypeDeserializer())
                    .create()
                    .fromJson(systemInfo, ChatMessageType::class.java)
            } catch (t: Throwable) {
                Log.e("json -> toObject", systemInfo, t)
                null
            }
        } else {
            null
        }
        when (chatMessageType?.type) {
            MessageType.STICKER -> {
                val sysInfo = message1?.toSysInfo() as StickerAttachment
                val packName = "sticker_${sysInfo.id}"
                // A sticker is read from the drawable named sticker_ plus its id, so id 7 gives
                // sticker_7. It is written as PNG to the external storage root before sharing.
                val id = resources.getIdentifier(packName, "drawable", HabarApp.getInstance().packageName)
                val bitmap = BitmapFactory.decodeResource(resources, id)
                val pathOfExternalStorage = Environment.getExternalStorageDirectory().toString()
                val saveFile = File(pathOfExternalStorage, "${packName}.png")
                val fileOutputStream = FileOutputStream(saveFile)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
                fileOutputStream.flush()
                fileOutputStream.close()
                share(saveFile)
            }
            MessageType.POST_CARD -> {
                val sysInfo = message1?.toSysInfo() as PostCardAttachment
                // A postcard is shared from a file in the external storage root named after the
                // last URL segment, so a URL ending in cards/card12.jpg gives card12.jpg.
                val postcardName = Uri.parse(sysInfo.url).pathSegments.last()
                val pathOfExternalStorage = Environment.getExternalStorageDirectory().toString()
                share(File(pathOfExternalStorage, postcardName))
            }
            else -> {
                // Other types share the first attachment's local file, or nothing when there is
                // none.
                message1?.attachmentModels?.firstOrNull()?.localPath?.let {
                    share(File(it))
                }
            }
        }
    }

    /**
     * Builds the delete prompt, picking the plural word from message_words by count; an empty
     * selection gives an empty prompt.
     */
    private fun getDialogMessage(selectedMessages: List<ChatMessageViewModel>): String {
        val size = selectedMessages.size
        var message = ""

        val words = resources.getStringArray(R.array.message_words)

        if (size == 1) {
            val currentMessage = selectedMessages.first().message
            val selfId = SharedPrefsHelper.getInstance().qbUserId

            // One message from someone else, or with no sender, names the sender instead of a
            // count.
            if (currentMessage.senderId == null || currentMessage.senderId != selfId) {
                val senderId = currentMessage.senderId


                message = resources.getString(R.string.DeleteMessageFrom) + " " + (UserHelper.getUserById(senderId)?.fullName ?: "")
            } else {
                // size is 1 here, so the first rule picks words[0].
                val word = when {
                    size % 10 == 1 && size % 100 != 11 -> words[0]
                    size % 100 in 11..19 -> words[2]
                    size % 10 in 2..4 -> words[1]
                    else -> words[2]
                }
                message = resources.getString(R.string.DeleteMessage) + " " + size.toString() + " " + word

            }

        } else if (size > 1) {
            // Example: 21 gives words[0], 23 gives words[1], and 12, 25 and 111 give words[2].
            val word = when {
                size % 10 == 1 && size % 100 != 11 -> words[0]
                size % 100 in 11..19 -> words[2]
                size % 10 in 2..4 -> words[1]
                else -> words[2]
            }
            message = resources.getString(R.string.DeleteMessage) + " " + size.toString() + " " + word
        }

        return message
    }

    /**
     * Opened from a message row; request code 1261 routes the result to the
     * REQUEST_UPDATE_SETTINGS_ACCESS branch.
     */
    private fun showSelectAccessSettingsDialog(message: ChatMessageViewModel) {

        val intent = Intent(this, ChatSettingsAccessListActivity::class.java).putExtra("ARG_MESSAGE", message.message.id)

        // A private chat passes the message sender; a group passes the dialog id.
        if (qbChat.isPrivate) {
            intent.putExtra("ARG_USER", message.message.senderId)
        } else {
            intent.putExtra("ARG_CHAT", qbChat.dialogId)
        }

        startActivityForResult(intent, REQUEST_CODE_ACCESS_SETTINGS)
    }

    /**
     * Opens a closed panel or starts closing an open one, and ignores the call while an animation
     * runs.
     */
    private fun toggleAttachmentPanel() {
        if (isAttachmentPanelAnimated) {
            return
        }
        if (expandableLayout.visibility == View.GONE) {
            isAttachmentPanelAnimated = true
            // The panel grows over 200 ms, while the buttons scale in as a 150 ms set started 100
            // ms later; the flag clears when that set ends.
            ObjectAnimator.ofFloat(expandableLayout, View.SCALE_Y, 0.0f, 1.0f).setDuration(200).start()
            expandableLayout.visibility = View.VISIBLE

            val animatorSet = AnimatorSet()

            animatorSet.duration = 150

            animatorSet.addListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator?) = Unit

                override fun onAnimationRepeat(animation: Animator?) = Unit

                override fun onAnimationEnd(animation: Animator?) {
                    isAttachmentPanelAnimated = false
                }

                override fun onAnimationStart(animation: Animator?) = Unit
            })

            val animatorList = listOf(
                    scaleMaxAnimator(imagePick),
                    scaleMaxAnimator(videoPick),
                    scaleMaxAnimator(galleryPick),
                    scaleMaxAnimator(locationPick),
                    scaleMaxAnimator(postcardPick),
                    scaleMaxAnimator(filePick)

            ).flatten()

            animatorSet.playTogether(animatorList)

            Handler().postDelayed({ animatorSet.start() }, 100)
        } else {
            startHideAttachmentPanelAnimation()
        }
    }

    /**
     * Closes the panel after sends and touches; it is ignored mid-animation or when the panel is
     * already closed.
     */
    fun hideAttachmentPanel() {
        if (isAttachmentPanelAnimated) {
            return
        }
        if (expandableLayout.visibility == View.VISIBLE) {
            startHideAttachmentPanelAnimation()
        }
    }

    /**
     * The panel shrinks over 250 ms and the buttons over 150 ms. When the button set ends, the
     * panel is set to gone and the flag cleared.
     */
    private fun startHideAttachmentPanelAnimation() {
        isAttachmentPanelAnimated = true
        val animatorSet = AnimatorSet()

        animatorSet.duration = 150

        ObjectAnimator.ofFloat(expandableLayout, View.SCALE_Y, 1.0f, 0.0f).setDuration(250).start()

        val animatorList = listOf(
                scaleMinAnimator(imagePick),
                scaleMinAnimator(videoPick),
                scaleMinAnimator(galleryPick),
                scaleMinAnimator(locationPick),
                scaleMinAnimator(postcardPick),
                scaleMinAnimator(filePick)
        ).flatten()

        animatorSet.playTogether(animatorList)

        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator?) = Unit

            override fun onAnimationRepeat(animation: Animator?) = Unit

            override fun onAnimationEnd(animation: Animator?) {
                expandableLayout.visibility = View.GONE
                isAttachmentPanelAnimated = false

            }

            override fun onAnimationStart(animation: Animator?) = Unit

        })

        animatorSet.start()
    }

    /**
     * Both axes shrink from full size to zero; scaleMaxAnimator is the reverse.
     */
    private fun scaleMinAnimator(view: View): List<Animator> {
        val X = ObjectAnimator.ofFloat(view, View.SCALE_X, 1.0f, 0.0f)
        val Y = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0f, 0.0f)

        return listOf(X, Y)
    }

    private fun scaleMaxAnimator(view: View): List<Animator> {
        val X = ObjectAnimator.ofFloat(view, View.SCALE_X, 0.0f, 1.0f)
        val Y = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.0f, 1.0f)

        return listOf(X, Y)
    }

    /**
     * Closing the image picker needs no action here.
     */
    override fun onImagePickClosed(requestCode: Int) {
        Unit
    }

    /**
     * The MIME type comes from the extension, and the file goes out through FileProvider with read
     * permission. Any failure opens UnknownFileActivity with the path.
     */
    private fun share(file: File) {

        val mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
        val path = Uri.parse(file.path)
        try {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this@ChatActivity, getString(R.string.file_provider_authority), file))
                type = mimeTypeFromExtension
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(shareIntent, getString(R.string.ShareButton)))
        } catch (e: Exception) {
            startActivity(UnknownFileActivity.createIntent(this, path.toString()))
        }
    }
}
