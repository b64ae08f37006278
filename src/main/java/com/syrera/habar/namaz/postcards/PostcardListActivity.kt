/*
 * Shows a three-column grid of postcard image URLs loaded from PostCardsService and sends the
 * postcard the user confirms as a chat message. A confirmation arrives as an ImageConfirmEvent on
 * the default EventBus. If the launching intent named a dialog, the postcard goes straight to that
 * dialog. Otherwise a recipient picker opens, and its result sends the postcard to each chosen
 * user or chat, creating a private dialog first where none exists. Each send saves a pending
 * message, sends it over the dialog and then finishes the activity, so url and postcardText are
 * the state shared between confirmation, picker result and sending.
 */
package com.syrera.habar.namaz.postcards

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View

import com.crashlytics.android.Crashlytics
import com.syrera.habar.R
import com.syrera.habar.base.BaseListActivity
import com.syrera.habar.base.models.PostCardAttachment
import com.syrera.habar.base.select.SelectUserOrChatActivity
import com.syrera.habar.base.select.SelectedItems
import com.syrera.habar.chat.managers.DialogsManager
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.ContactHelper
import com.syrera.habar.database.MessageHelper
import com.syrera.habar.database.MessageModel
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.events.ImageConfirmEvent
import com.syrera.habar.events.OpenChatEvent
import com.syrera.habar.extensions.BundleExtractorDelegate
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.extensions.getLastUserUpdate
import com.syrera.habar.extensions.sendMessageByJoin
import com.syrera.habar.extensions.toJson
import com.syrera.habar.rest.services.PostCardsService
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.ui.ProgressDialogFragment
import com.quickblox.chat.QBChatService
import com.quickblox.chat.QBSystemMessagesManager
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.chat.model.QBDialogType
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.users.model.QBUser

import java.io.IOException

import kotlin.reflect.KProperty

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import rx.Completable
import rx.Single

class PostcardListActivity: BaseListActivity<String>() {
    /**
     * Set together in onImageConfirm or when restored in onCreate. onActivityResult reads both, so
     * they must be set before the picker returns, or an UninitializedPropertyAccessException is
     * thrown.
     */
    private lateinit var url: String
    private lateinit var postcardText: String

    companion object {
        private val TAG = "#HABAR ${PostcardListActivity::class.java.simpleName}"
        /**
         * When this extra is present, confirmed postcards go only to that dialog, and the saved
         * message goes back to the caller under KEY_SENDED_MESSAGE.
         */
        const val KEY_CURRENT_DIALOG_ID = "KEY_CURRENT_DIALOG_ID"
        const val KEY_SENDED_MESSAGE = "KEY_SENDED_MESSAGE"
        /**
         * Matched in onActivityResult, so only the recipient picker's result triggers sending.
         */
        private const val SELECT_USER_OR_CHAT_REQUEST_CODE = 175
        private const val KEY_POSTCARD_URL = "KEY_POSTCARD_URL"
        private const val KEY_POSTCARD_TEXT = "KEY_POSTCARD_TEXT"
    }

    /**
     * Fetched from QBChatService on the first successful dialog creation and reused for later
     * ones.
     */
    private var systemMessagesManager: QBSystemMessagesManager? = null
    /**
     * Assigned in onCreate; createDialog dereferences it with !!.
     */
    private var dialogsManager: DialogsManager? = null

    // Dialog id passed in the launching intent's extras, or null when none was given
    private val currentDialogId: String? by BundleExtractorDelegate { thisRef: Activity, _: KProperty<*> ->
        val value = thisRef.intent?.extras?.get(KEY_CURRENT_DIALOG_ID)
        // A non-String extra fails loudly here instead of being read as null and switching to
        // picker mode.
        if (value != null && value !is String) {
            throw ClassCastException("Property for $KEY_CURRENT_DIALOG_ID has different class type")
        }
        value as String?
    }

    @Subscribe
    fun onImageConfirm(event: ImageConfirmEvent) {
        url = event.url
        postcardText = event.postcardText

        if (currentDialogId != null) {
            val systemInfo = PostCardAttachment(url, postcardText).toJson()
            // The body is a fixed placeholder key joined to the JSON, and sendChatMessage also
            // attaches the same JSON as a separate property.
            val systemMessage = "%KEY_MESSAGE_SYSTEM_INFO%=$systemInfo"
            sendPostcardToDialog(currentDialogId!!, systemMessage, systemInfo)
        } else {
            // The picker's result is handled in onActivityResult, which rebuilds the message from
            // the url and postcardText fields set above.
            startActivityForResult(Intent(this, SelectUserOrChatActivity::class.java), SELECT_USER_OR_CHAT_REQUEST_CODE)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Restores only when a url was saved; onSaveInstanceState always writes the text alongside
        // the url, so the !! holds.
        savedInstanceState?.getString(KEY_POSTCARD_URL)?.let {
            url = it
            postcardText = savedInstanceState.getString(KEY_POSTCARD_TEXT)!!
        }

        // Registered before any event can arrive and unregistered in onDestroy; onImageConfirm is
        // the only subscriber.
        EventBus.getDefault().register(this)
        fetchData()

        dialogsManager = DialogsManager.getInstance()
    }

    /**
     * A postcard confirmed before the recipient selector opened is kept for its result, also when
     * the activity is recreated meanwhile.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::url.isInitialized) {
            outState.putString(KEY_POSTCARD_URL, url)
            outState.putString(KEY_POSTCARD_TEXT, postcardText)
        }
    }

    override fun initViews() {
        super.initViews()
        mRecyclerView.layoutManager = GridLayoutManager(this, 3)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun attachAdapter(recyclerView: RecyclerView) {
        mAdapter = PostcardAdapter(mDataSet)
        recyclerView.adapter = mAdapter
    }

    override fun fetchData() {
        // The progress bar stays visible until updateList receives the response.
        mProgressBarContainer.visibility = View.VISIBLE
        mEmptyView.visibility = View.INVISIBLE

        PostCardsService.getPostCards().enqueue(object : Callback<List<String>> {
            override fun onResponse(call: Call<List<String>>, response: Response<List<String>>) {
                if (response.isSuccessful) {
                    updateList(response.body())
                } else {
                    // Starts from a generic retry message and replaces it with the error body text
                    // when that body can be read. finish() runs first, so the activity closes on
                    // every failed response.
                    var error = getString(R.string.DlgRetry)
                    finish()
                    try {
                        error = response.errorBody()!!.string()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    showMessage(error)
                }
            }

            // A transport failure, such as no network, also closes the screen after telling the
            // user.
            override fun onFailure(call: Call<List<String>>, t: Throwable) {
                showMessage(R.string.NetNotReachableError)
                finish()
            }
        })

    }

    override fun getResId(): Int {
        return R.layout.activity_postcard_list
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == SELECT_USER_OR_CHAT_REQUEST_CODE && data != null) {
            // One parcel holds both lists: userModelIds for people and chatModelIds for existing
            // chats.
            val selectedItems = data.getParcelableExtra<SelectedItems>("qb_users")
            val systemInfo = PostCardAttachment(url, postcardText).toJson()
            val systemMessage = "%KEY_MESSAGE_SYSTEM_INFO%=$systemInfo"

            for (userId in selectedItems.userModelIds) {
                // An existing private dialog is reused: the stored entry gives a chatId, which is
                // resolved to the full dialog before sending.
                if (ChatHelper.hasPrivateDialogWithUser(userId)) {
                    ChatHelper.getPrivateDialogWithUserObservable(userId)
                            .flatMap {
                                ChatHelper.getDialogById(it.chatId)
                            }
                            .toSingle()
                            .subscribe({
                                AnalyticsService.logSentPostCardMessageEvent(it.type.code)
                                sendChatMessage(it, url, systemMessage, systemInfo)
                            }, {
                                Crashlytics.logException(it)
                            })
                } else {
                    // Shown once per user without a dialog and hidden in createDialog's callbacks.
                    ProgressDialogFragment.show(supportFragmentManager, R.string.CreateChat)
                    val userFromCache = ContactHelper.getUserById(userId)
                    if (userFromCache != null) {
                        createDialog(ContactHelper.convertFromEntity(userFromCache),
                                systemMessage, systemInfo)
                    }
                }
            }

            // Chats chosen directly need no creation step and are sent just like the direct-dialog
            // case.
            for (chatId in selectedItems.chatModelIds) {
                sendPostcardToDialog(chatId, systemMessage, systemInfo)
            }
        }
    }

    private fun sendPostcardToDialog(dialogId: String, systemMessage: String, systemInfo: String) {
        // toSingle makes an empty lookup an error, so an unknown dialog id is logged to
        // Crashlytics and nothing is sent.
        ChatHelper.getDialogById(dialogId)
                .toSingle()
                .subscribe({
                    AnalyticsService.logSentPostCardMessageEvent(it.type.code)
                    sendChatMessage(it, url, systemMessage, systemInfo)
                }, {
                    Crashlytics.logException(it)
                })
    }

    private fun createDialog(selectedUser: QBUser, systemMessage: String, systemInfo: String) {
        ChatHelper.createDialogWithSelectedUsers(listOf(selectedUser), object : QBEntityCallback<QBChatDialog> {
            override fun onSuccess(dialog: QBChatDialog, args: Bundle) {
                if (systemMessagesManager == null) {
                    systemMessagesManager = QBChatService.getInstance().systemMessagesManager
                }

                // Other participants are told about the new dialog before the postcard message is
                // sent into it.
                dialogsManager!!.sendSystemMessageAboutCreatingDialog(systemMessagesManager, dialog)
                sendChatMessage(dialog, url, systemMessage, systemInfo)
                ProgressDialogFragment.hide(supportFragmentManager)
            }

            // On failure only the progress dialog is hidden, so that user does not get the
            // postcard.
            override fun onError(e: QBResponseException) {
                ProgressDialogFragment.hide(supportFragmentManager)
            }
        }, null, null)
    }

    /**
     * Group dialogs must be joined before sending. Other types use an empty Completable, which
     * keeps the chain the same.
     */
    private fun sendChatMessage(dialog: QBChatDialog, url: String, systemMessage: String, systemInfo: String) {
        (if (dialog.type == QBDialogType.GROUP) ChatHelper.join(dialog) else Completable.fromAction { })
                .andThen(Single.fromCallable {
                    val chatMessage = QBChatMessage()
                    chatMessage.setProperty("lastUserUpdate", getLastUserUpdate())
                    chatMessage.body = systemMessage
                    chatMessage.dialogId = dialog.dialogId
                    // Throws if no user is stored; the error reaches the subscriber below and is
                    // logged.
                    chatMessage.senderId = SharedPrefsHelper.getInstance().qbUser!!.id
                    // Marks the message to be kept in server history.
                    chatMessage.setProperty("save_to_history", "1")
                    chatMessage.setProperty("KEY_MESSAGE_SYSTEM_INFO", systemInfo)
                    chatMessage.setProperty("QB_PROPERTY_URL", url)
                    // The timestamp is sent in seconds, for example 12345678 ms becomes 12345.
                    chatMessage.dateSent = System.currentTimeMillis() / 1000
                    chatMessage.isMarkable = true

                    chatMessage
                })
                .flatMap {
                    sendPostcardMessage(dialog, it)
                }
                .subscribe({
                    successfulSent(dialog.dialogId, it)
                }, { exception ->
                    Crashlytics.logException(exception)
                    exception.printStackTrace()
                })
    }

    private fun sendPostcardMessage(dialog: QBChatDialog, chatMessage: QBChatMessage): Single<MessageModel> {
        // The message is saved locally as pending before it is sent. The saved model, not the
        // network result, is what flows on to successfulSent.
        return MessageHelper.saveWithPending(chatMessage).toSingle()
                .map {
                    dialog.sendMessageByJoin(chatMessage)
                    it
                }
                .applySchedulers()
    }

    private fun successfulSent(chatId: String, messageModel: MessageModel) {
        // Without a target dialog, the user is told the send worked and the chat is opened via
        // OpenChatEvent. With one, the saved message goes back to the caller as the result. Each
        // successful send calls finish(), including when several recipients were chosen.
        if (currentDialogId == null) {
            showMessage(R.string.PostcardSuccessfullySend)
            EventBus.getDefault().post(OpenChatEvent(chatId))
        } else {
            val data = Intent()
            data.putExtra(KEY_SENDED_MESSAGE, messageModel)
            setResult(Activity.RESULT_OK, data)
        }
        finish()
    }
}
