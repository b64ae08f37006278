/*
 * Turns incoming chat traffic into app events and notifications. A global message for a dialog
 * that is already known is saved, and it starts a check of the sender's profile and the
 * location-access bookkeeping. It is then published once per message id and may raise a
 * notification. A message for an unknown dialog makes the dialog get fetched instead. A
 * dialog-creation system message is rebuilt into a dialog, saved and announced, and
 * sendSystemMessageAboutCreatingDialog writes the same property keys for the other occupants.
 * Results reach subscribers through eventsObservable as DialogsData tagged with an EventType, and
 * the lastMessagesOfDialogs map is state shared between calls.
 */
package com.syrera.habar.chat.managers

import android.util.Log

import com.syrera.habar.base.models.LocationRightMessage
import com.syrera.habar.base.models.LocationRightType
import com.syrera.habar.chat.ChatState
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.MessageHelper
import com.syrera.habar.database.MessageModel
import com.syrera.habar.database.UserHelper
import com.syrera.habar.database.UserModelEntity
import com.syrera.habar.database.repositories.MuteRepositoryImpl
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.extensions.getLastUserUpdate
import com.syrera.habar.extensions.toJson
import com.syrera.habar.extensions.toSysInfo
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.notifications.ChatNotificationUtils
import com.syrera.habar.utils.qb.QbDialogUtils
import com.syrera.habar.utils.qb.callback.QBEntityCallbackImpl
import com.quickblox.chat.QBChatService
import com.quickblox.chat.QBSystemMessagesManager
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.chat.model.QBDialogType
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser

import java.util.Date

import org.jivesoftware.smack.SmackException

import rx.Observable
import rx.functions.FuncN
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject

/**
 * The constructor is private, so getInstance is the only way to get an instance.
 */
class DialogsManager private constructor() {
    private val muteRepository = MuteRepositoryImpl()
     /**
      * A PublishSubject does not replay, so subscribers only see events emitted after they
      * subscribe. onNext delivers on whatever thread calls it, which here includes Rx callback
      * threads.
      */
     val eventsObservable: PublishSubject<DialogsData> = PublishSubject.create()

    /**
     * Maps a dialog id to the id of the last message that was published for it. It lets a message
     * id that arrives twice in a row for the same dialog be published and notified only once.
     */
    private val lastMessagesOfDialogs = hashMapOf<String, String>()

    private fun isMessageCreatingDialog(systemMessage: QBChatMessage): Boolean {
        // The constant is on the left, so a message without the property compares as false instead
        // of failing.
        return Companion.CREATING_DIALOG == systemMessage.getProperty(PROPERTY_NOTIFICATION_TYPE)
    }

    /**
     * Writes the properties that buildChatDialogFromSystemMessage reads back. The type is sent as
     * its numeric code in string form, and a null name becomes an empty string.
     */
    private fun buildSystemMessageAboutCreatingGroupDialog(dialog: QBChatDialog): QBChatMessage {
        val qbChatMessage = QBChatMessage()
        qbChatMessage.setProperty("lastUserUpdate", getLastUserUpdate())
        qbChatMessage.dialogId = dialog.dialogId
        qbChatMessage.setProperty(PROPERTY_OCCUPANTS_IDS, QbDialogUtils.getOccupantsIdsStringFromList(dialog.occupants))
        qbChatMessage.setProperty(PROPERTY_DIALOG_TYPE, dialog.type.code.toString())
        qbChatMessage.setProperty(PROPERTY_DIALOG_NAME, dialog.name.orEmpty())
        qbChatMessage.setProperty(PROPERTY_NOTIFICATION_TYPE, CREATING_DIALOG)
        return qbChatMessage
    }

    /**
     * A missing occupants property or a non-numeric type throws a RuntimeException, which
     * onSystemMessageReceived catches. The unread count starts at zero because the receiver has
     * not seen any messages yet.
     */
    private fun buildChatDialogFromSystemMessage(qbChatMessage: QBChatMessage): QBChatDialog {
        val qbChatDialog = QBChatDialog()
        qbChatDialog.dialogId = qbChatMessage.dialogId
        qbChatDialog.userId = qbChatMessage.senderId
        qbChatDialog.setOccupantsIds(QbDialogUtils.getOccupantsIdsListFromString(qbChatMessage.getProperty(PROPERTY_OCCUPANTS_IDS) as String))
        qbChatDialog.type = QBDialogType.parseByCode(Integer.parseInt(qbChatMessage.getProperty(PROPERTY_DIALOG_TYPE).toString()))
        qbChatDialog.name = qbChatMessage.getProperty(PROPERTY_DIALOG_NAME).toString()
        qbChatDialog.unreadMessageCount = 0

        return qbChatDialog
    }

    /**
     * One message object is reused, with recipientId overwritten for each occupant, and the
     * current user is skipped. Nothing is sent when there is no logged-in user or the manager is
     * null. A NotConnectedException ends the loop, so occupants later in the list get nothing.
     */
    fun sendSystemMessageAboutCreatingDialog(systemMessagesManager: QBSystemMessagesManager?,
                                             dialog: QBChatDialog) {
        val systemMessageCreatingDialog = buildSystemMessageAboutCreatingGroupDialog(dialog)

        val chatService = QBChatService.getInstance()
        if (chatService.user == null) {
            return
        }
        try {
            val user = chatService.user as QBUser
            for (recipientId in dialog.occupants) {
                if (recipientId != user.id) {
                    systemMessageCreatingDialog.recipientId = recipientId
                    systemMessagesManager?.sendSystemMessage(systemMessageCreatingDialog)
                }
            }
        } catch (e: SmackException.NotConnectedException) {
            e.printStackTrace()
        }

    }

    private fun loadUsersFromDialog(chatDialog: QBChatDialog) {
        // The users are handed to a default callback, and this method ignores the result.
        ChatHelper.getUsersFromDialog(chatDialog, QBEntityCallbackImpl<ArrayList<QBUser>>())
    }

    fun onGlobalMessageReceived(dialogId: String, chatMessage: QBChatMessage) {
        Log.d(TAG, "onGlobalMessageReceived $chatMessage")

        AnalyticsService.asyncLogReceiveMessageEvent(chatMessage)

        // A known dialog is updated and its message saved; an unknown dialog id means the dialog
        // must be fetched before anything can be shown.
        if (ChatHelper.hasDialogWithId(dialogId)) {
            ChatHelper.updateDialog(dialogId, chatMessage)

            MessageHelper.save(chatMessage)
                    .doOnNext { updateUserAvatar(chatMessage) }
                    .doOnNext { this.updateLocationRightMessages(it) }
                    .filter { !it.readIds.contains(SharedPrefsHelper.getInstance().qbUser!!.id) }
                    .subscribe( { message ->
                        if (lastMessagesOfDialogs.containsKey(dialogId)){
                            // Only the last id per dialog is remembered. For ids A, B, A, the
                            // second A is published again.
                            val lastMessageId = lastMessagesOfDialogs[dialogId]
                            if (lastMessageId != message.id){
                                notifyNewMessageReceived(message)
                            } else {
                                // Returning here skips the map update, the event and the
                                // notification for a repeated message id.
                                return@subscribe
                            }
                        }else{
                            notifyNewMessageReceived(message)
                        }
                        lastMessagesOfDialogs[dialogId] = message.id

                        // A mute record only suppresses the notification. The NEW_MESSAGE_RECEIVED
                        // event has already been emitted.
                        val byChatId = muteRepository.getByChatId(dialogId)
                        val currentTime = Date()
                        // A notification is shown when there is no mute record or the mute has
                        // ended. For example, with a mute ending at 12:00, a message at exactly
                        // 12:00 is not before the end, so it notifies.
                        if (byChatId == null || !currentTime.before(byChatId.endTime)) {
                            // No notification is shown for the chat the user has open.
                            if (ChatState.currentOpenedChatId != message.chatId)
                                ChatNotificationUtils.showNotification(message)
                        }
                    }) { it.printStackTrace() }
        } else {
            // The loaded dialog is swapped for the cached qbChatDialogs entry with the same id. If
            // there is no such entry, it comes out null and nothing further happens.
            ChatHelper.getDialogById(dialogId)
                    .map { it -> ChatHelper.qbChatDialogs[it.dialogId] }
                    .subscribe({ chatDialog ->
                        if (chatDialog != null) {
                            loadUsersFromDialog(chatDialog)
                            notifyNewDialogLoaded(chatDialog)
                        }
                    }, { it.printStackTrace() })
        }
    }

    /**
     * The user is fetched again only when a cached copy exists and its lastUserUpdate differs from
     * the message's property. Senders who are not cached are never fetched here. observeOn(io)
     * moves the blocking perform() call off the caller's thread, and the empty handlers ignore
     * both results and errors.
     */
    private fun updateUserAvatar(chatMessage: QBChatMessage) {
        val userId = chatMessage.senderId
        UserHelper.getUserModelByIdAsObservable(userId)
                .observeOn(Schedulers.io())
                .map { cachedUser ->
                   if (cachedUser == null) {
                        null
                   } else {
                       if (cachedUser.lastUserUpdate != chatMessage.getProperty("lastUserUpdate")) {
                           QBUsers.getUser(chatMessage.senderId).perform()
                       } else {
                           null
                       }

                   }
                }
                .flatMap { user ->
                    if (user != null) {
                        // When save returns null, a null item is emitted so the chain still
                        // completes.
                        UserHelper.save(user) ?: Observable.just(null)
                    } else {
                        Observable.just<UserModelEntity>(null)
                    }
                }
                .subscribe({}, {})
    }

    private fun updateLocationRightMessages(chatMessage: MessageModel) {
        val info = chatMessage.toSysInfo()
        // once location access is denied, every unanswered location request in the chat is marked as answered
        if (info is LocationRightMessage && info.allow == LocationRightType.DENIED) {
            // Every message of the chat is read from the database, and each unanswered location
            // request is marked answered and saved again. The saves are zipped so that one
            // MESSAGE_UPDATED event carries all the updated models.
            Observable.fromCallable { MessageHelper.loadFromDB(chatMessage.chatId) }
                    .map { list ->
                        val observables = ArrayList<Observable<MessageModel>>()
                        for (model in list) {
                            val item = model as MessageModel
                            val itemInfo = item.toSysInfo()
                            val locationRightMessage = itemInfo as? LocationRightMessage
                            if(locationRightMessage != null && !locationRightMessage.answered){
                                locationRightMessage.answered = true
                                model.setSystemInfo(locationRightMessage.toJson())
                                observables.add(MessageHelper.save(item))
                            }
                        }
                        observables
                    }
                    .flatMap { list -> Observable.zip(list, FuncN { os -> os.toList() as List<MessageModel> }) }
                    .doOnNext { eventsObservable.onNext(DialogsData(EventType.MESSAGE_UPDATED, it)) }
                    .toCompletable()
                    .applySchedulers()
                    .onErrorComplete()
                    .subscribe( {} , { it.printStackTrace() } )
        }
    }

    /**
     * Only dialog-creation notifications are handled; every other system message is ignored.
     */
    fun onSystemMessageReceived(systemMessage: QBChatMessage) {
        if (isMessageCreatingDialog(systemMessage)) {
            val chatDialog = try {
                buildChatDialogFromSystemMessage(systemMessage)
            } catch (e: RuntimeException) {
                Log.w(TAG, "malformed creating dialog system message", e)
                return
            }
            // Without an id or a type, the dialog cannot be saved or opened, so it is dropped.
            if (chatDialog.dialogId == null || chatDialog.type == null) {
                Log.w(TAG, "incomplete creating dialog system message")
                return
            }

            // The dialog is bound to the chat service before it is saved and announced.
            chatDialog.initForChat(QBChatService.getInstance())

            ChatHelper.saveDialog(chatDialog)
                    .subscribe({ }, { e -> e.printStackTrace() })

            // The event is emitted without waiting for the save to finish, so subscribers may see
            // the dialog before it is stored.
            notifyDialogCreated(chatDialog)
        }
    }

    /**
     * Each notify method emits on the calling thread, and subscribers run synchronously inside
     * onNext.
     */
    fun notifyDialogCreated(chatDialog: QBChatDialog) {
        Log.d(TAG, "notify dialog created")
        eventsObservable.onNext(DialogsData(EventType.DIALOG_CREATED, chatDialog))
    }

    fun notifyDialogUpdated(dialogId: String) {
        Log.d(TAG, "notify dialog updated")
        eventsObservable.onNext(DialogsData(EventType.DIALOG_UPDATED, dialogId))
    }

    fun notifyNewDialogLoaded(chatDialog: QBChatDialog) {
        Log.d(TAG, "notify dialog new loaded")
        eventsObservable.onNext(DialogsData(EventType.NEW_DIALOG_LOADED, chatDialog))
    }

    fun notifyNewMessageReceived(messageModel: MessageModel) {
        eventsObservable.onNext(DialogsData(EventType.NEW_MESSAGE_RECEIVED, messageModel))
    }

    fun notifyMessageStatusUpdated(messageModel: MessageModel) {
        eventsObservable.onNext(DialogsData(EventType.MESSAGE_STATUS_UPDATED, messageModel))
    }

    fun notifyNewMessageSend(messageModel: MessageModel) {
        eventsObservable.onNext(DialogsData(EventType.NEW_MESSAGE_SEND, messageModel))
    }

    /**
     * The type of data depends on the EventType. DIALOG_CREATED and NEW_DIALOG_LOADED carry a
     * QBChatDialog, DIALOG_UPDATED carries a String id, MESSAGE_UPDATED carries a List of
     * MessageModel, and the other message events carry a single MessageModel.
     */
    data class DialogsData(val type: EventType, val data: Any)

    enum class EventType {
        DIALOG_CREATED,
        DIALOG_UPDATED,
        NEW_DIALOG_LOADED,
        NEW_MESSAGE_RECEIVED,
        MESSAGE_STATUS_UPDATED,
        NEW_MESSAGE_SEND,
        MESSAGE_UPDATED
    }

    companion object {

        private val TAG = "#HABAR " + DialogsManager::class.java.simpleName

        /**
         * These keys must match on the sending and receiving sides of a dialog-creation system
         * message.
         */
        private val PROPERTY_NOTIFICATION_TYPE = "notification_type"
        private val PROPERTY_OCCUPANTS_IDS = "occupants_ids"
        private val PROPERTY_DIALOG_TYPE = "type"
        private val PROPERTY_DIALOG_NAME = "name"
        private val CREATING_DIALOG = "creating_dialog"

        @JvmField protected var instance: DialogsManager? = null

        /**
         * The instance is created on the first call and returned again on every later call.
         */
        fun getInstance (): DialogsManager{
            if (instance == null) {
                instance = DialogsManager()
            }

            return instance!!
        }
    }
}
