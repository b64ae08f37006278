/*
 * Connects the QuickBlox chat and user services to the app's local store and keeps an in-memory
 * cache of server dialog objects beside the stored chat rows. Dialogs fetched or created on the
 * server go through saveDialog, saveDialogs or saveQbDialogs, which write the cache and upsert a
 * converted ChatModelEntity. getDialogById reads the cache first. deleteDialog removes from the
 * cache and the store only after the server delete succeeds. Most operations come in two forms: a
 * callback form that forwards QuickBlox results unchanged, and an Rx form whose blocking perform()
 * runs on subscription, usually scheduled through applySchedulers. Unread counts live both in the
 * stored rows and in the cached dialogs, and the methods that change them write both, except
 * decreaseUnreadMessagesCount.
 */
package com.syrera.habar.database

import android.os.Bundle
import android.util.Log
import com.syrera.habar.HabarApp
import com.syrera.habar.chat.managers.DialogsManager
import com.syrera.habar.database.converters.MessageConverter
import com.syrera.habar.events.QueryAsyncChatEvent
import org.greenrobot.eventbus.EventBus
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.location.user_settings.LocationSharingState
import com.syrera.habar.location.user_settings.setLocationSharingStatus
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.qb.QbDialogUtils
import com.quickblox.auth.session.QBSettings
import com.quickblox.chat.QBChatService
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.connections.tcp.QBTcpConfigurationBuilder
import com.quickblox.chat.model.QBAttachment
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.chat.model.QBDialogType
import com.quickblox.chat.request.QBDialogRequestBuilder
import com.quickblox.content.QBContent
import com.quickblox.content.model.QBFile
import com.quickblox.core.LogLevel
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.QBProgressCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.core.request.QBPagedRequestBuilder
import com.quickblox.core.request.QBRequestGetBuilder
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smackx.muc.DiscussionHistory
import rx.Completable
import rx.Observable
import rx.Single
import java.io.File
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

/**
 * As a Kotlin object it has one instance, and its init block runs once on first access, before any
 * member here is used.
 */
object ChatHelper {
    internal val TAG = "#HABAR " + ChatHelper::class.java.simpleName

    /**
     * Cache of server dialogs keyed by dialog id; saveDialog, saveDialogs and saveQbDialogs fill
     * it, deleteDialog removes entries, and getDialogById and unreadMessageCount read it.
     * ConcurrentHashMap accepts no null keys or values, so caching a dialog whose id is null
     * throws.
     */
    internal val qbChatDialogs = ConcurrentHashMap<String, QBChatDialog>()
    private val qbChatService = QBChatService.getInstance()
    private val dialogsManager = DialogsManager.getInstance()

    /**
     * Because this runs on first access to the object, the configuration builder, stream
     * management and debug settings are in place before any join, logout or dialog fetch made
     * through ChatHelper; the last call sets the library's automatic presence interval to 60.
     */
    init {
        qbChatService.setUseStreamManagement(true)
        QBSettings.getInstance().logLevel = LogLevel.DEBUG
        QBChatService.setDebugEnabled(true)
        QBChatService.setConfigurationBuilder(buildChatConfigs())
        QBChatService.setDefaultAutoSendPresenceInterval(60)
    }

    /**
     * Overloads over the applySchedulers extensions so chains can be wrapped as
     * applySchedulers(x); the threads used are chosen by the extension, not here.
     */
    private fun <T> applySchedulers(single: Single<T>) = single.applySchedulers()
    private fun <T> applySchedulers(observable: Observable<T>) = observable.applySchedulers()
    private fun applySchedulers(completable: Completable) = completable.applySchedulers()

    /**
     * Returns the live cache, not a copy, so a caller's puts or removes change what getDialogById
     * and unreadMessageCount see.
     */
    fun getQbChatDialogs(): ConcurrentHashMap<String, QBChatDialog> {
        return qbChatDialogs
    }

    fun addConnectionListener(listener: ConnectionListener) {
        qbChatService.addConnectionListener(listener)
    }

    fun removeConnectionListener(listener: ConnectionListener) {
        qbChatService.removeConnectionListener(listener)
    }

    fun join(chatDialog: QBChatDialog, callback: QBEntityCallback<Void>) {
        val history = DiscussionHistory()
        // Zero stanzas asks the room to replay no history on join; earlier messages come from the
        // REST calls in loadChatsHistory instead.
        history.maxStanzas = 0
        chatDialog.join(history, object : QBEntityCallback<Void> {
            override fun onSuccess(result: Void?, bundle: Bundle?) {
                callback.onSuccess(result, bundle)
            }

            override fun onError(e: QBResponseException) {
                callback.onError(e)
            }
        })
    }

    /**
     * The join runs inside fromCallable, so nothing happens until subscription, and join errors
     * end the Completable with onError.
     */
    fun join(chatDialog: QBChatDialog): Completable {
        return applySchedulers(Completable.fromCallable {
            val history = DiscussionHistory()
            history.maxStanzas = 0
            chatDialog.join(history)
        })
    }

    fun leaveChatDialog(chatDialog: QBChatDialog?) {
        // A null dialog is a no-op; exceptions thrown by leave() reach the caller, which
        // exitFromDialog relies on.
        chatDialog?.leave()
    }

    fun logout(callback: QBEntityCallback<Void>) {
        qbChatService.logout(callback)
    }

    /**
     * Forwards the server's result or error unchanged and writes neither the cache nor the store,
     * unlike the Single overloads below.
     */
    fun createDialogWithSelectedUsers(
        users: List<QBUser>,
        callback: QBEntityCallback<QBChatDialog>,
        dialogName: String?,
        chatAvatar: String? = null
    ) {
        QBRestChatService
            .createChatDialog(QbDialogUtils.createDialog(users, dialogName, chatAvatar))
            .performAsync(object : QBEntityCallback<QBChatDialog> {
                override fun onSuccess(dialog: QBChatDialog, bundle: Bundle?) {
                    callback.onSuccess(dialog, bundle)
                }

                override fun onError(e: QBResponseException) {
                    callback.onError(e)
                }
            })
    }

    fun createDialogWithSelectedUsers(
        users: List<QBUser>,
        dialogName: String? = null,
        chatAvatar: String? = null
    ): Single<QBChatDialog> {
        return applySchedulers(
            Single.fromCallable {
                QBRestChatService.createChatDialog(QbDialogUtils.createDialog(users, dialogName, chatAvatar))
                    .perform()
            }
                .doOnSuccess { saveDialog(it).subscribe({}, {}) }
        )
    }

    fun createDialogWithUsers(
        users: List<UserModel>,
        dialogName: String? = null,
        chatAvatar: String? = null
    ): Single<QBChatDialog> {
        return applySchedulers(
            Single.fromCallable {
                // Same as the QBUser overload except that the stored UserModel list is first
                // converted by UserHelper.convertFromEntity.
                QBRestChatService.createChatDialog(QbDialogUtils.createDialog(UserHelper.convertFromEntity(users), dialogName, chatAvatar))
                    .perform()
            }.doOnSuccess {
                saveDialog(it).subscribe({}, {})
            }
        )
    }

    internal fun deleteDialog(qbDialog: QBChatDialog): Completable {
        // Not scheduled here; inside deleteDialog(chat) it runs on whatever thread getDialogById
        // emits on.
        return Completable.fromCallable {
            QBRestChatService.deleteDialog(qbDialog.dialogId, false).perform()
        }
    }

    /**
     * Order matters: resolve the dialog, delete it on the server, set location sharing to NEVER,
     * then drop it from the cache and the store. If any step fails, doOnCompleted never runs and
     * the local copies stay. On a cache miss, getDialogById first fetches and saves the dialog, so
     * it is briefly cached again before removal.
     */
    fun deleteDialog(chat: ChatModel): Completable {
        val chatId = chat.chatId
        return getDialogById(chatId)
            .flatMap { deleteDialog(it).toObservable<Any>() }
            .toCompletable()
            .andThen(chatId.setLocationSharingStatus(LocationSharingState.NEVER))
            .doOnCompleted {
                qbChatDialogs.remove(chatId)
                removeChatById(chatId)
            }
    }

    fun exitFromDialog(qbDialog: QBChatDialog, callback: QBEntityCallback<QBChatDialog>) {
        try {
            // The room is left before the REST update; if leaving fails, the error goes to the
            // callback and the occupant list on the server is not changed.
            leaveChatDialog(qbDialog)
        } catch (e: XMPPException) {
            callback.onError(QBResponseException(e.message))
            return
        } catch (e: SmackException.NotConnectedException) {
            callback.onError(QBResponseException(e.message))
            return
        }
        val builder = QBDialogRequestBuilder().apply {
            // Requires a stored current user with an id; the double !! throws otherwise.
            removeUsers(SharedPrefsHelper.getInstance().qbUser!!.id!!)
        }
        QBRestChatService.updateGroupChatDialog(qbDialog, builder).performAsync(callback)
    }

    fun updateDialogUsers(
        qbDialog: QBChatDialog,
        newQbDialogUsersList: List<QBUser>,
        callback: QBEntityCallback<QBChatDialog>
    ) {
        // Both lists are diffs between the dialog's current occupants and the wanted list, so
        // users present in both are left out of the request.
        val addedUsers = QbDialogUtils.getAddedUsers(qbDialog, newQbDialogUsersList)
        val removedUsers = QbDialogUtils.getRemovedUsers(qbDialog, newQbDialogUsersList)
        QbDialogUtils.logDialogUsers(qbDialog)
        QbDialogUtils.logUsers(addedUsers)
        // Separator in the log between the added and the removed users.
        Log.w(TAG, "=======================")
        QbDialogUtils.logUsers(removedUsers)

        val requestBuilder = QBDialogRequestBuilder()

        // Empty lists are not passed to the builder; if both are empty the update request is still
        // sent, with no occupant changes.
        if (addedUsers.isNotEmpty()) {
            requestBuilder.addUsers(*addedUsers.toTypedArray())
        }

        if (removedUsers.isNotEmpty()) {
            requestBuilder.removeUsers(*removedUsers.toTypedArray())
        }

        QBRestChatService.updateGroupChatDialog(qbDialog, requestBuilder)
            .performAsync(object : QBEntityCallback<QBChatDialog> {
                override fun onSuccess(dialog: QBChatDialog, bundle: Bundle?) {
                    callback.onSuccess(dialog, bundle)
                }

                override fun onError(e: QBResponseException) {
                    callback.onError(e)
                }
            })
    }

    fun loadChatsHistory(skipPagination: Int, completeCallback: () -> Unit) {
        // One builder is shared by every dialog's request. For example, skipPagination 30 asks
        // each dialog for its messages 31 to 45, newest first by date_sent.
        val requestBuilder = QBRequestGetBuilder().apply {
            skip = skipPagination
            limit = CHAT_HISTORY_ITEMS_PER_PAGE
            sortDesc(CHAT_HISTORY_ITEMS_SORT_FIELD)
        }
        // With no cached dialogs there is nothing to load, so the callback runs at once.
        if (qbChatDialogs.isEmpty()) {
            completeCallback()
        } else {
            // Shared counter: completeCallback runs once every dialog's request has finished
            var ref = 0
            // The count is taken before any request starts, and both the success and the error
            // path count toward it, so a failed dialog does not stall completion.
            val countChats = qbChatDialogs.size
            for (dialog in qbChatDialogs.values) {
                QBRestChatService.getDialogMessages(dialog, requestBuilder).performAsync(
                    object : QBEntityCallback<ArrayList<QBChatMessage>> {
                        override fun onSuccess(messages: ArrayList<QBChatMessage>, bundle: Bundle?) {
                            ref++
                            // The call list counts these events and reads the stored calls once every chat is in.
                            saveMessages(messages).subscribe({ EventBus.getDefault().post(QueryAsyncChatEvent(dialog.dialogId)) }, { Log.e(TAG, it.message, it) })
                            // completeCallback does not wait for saveMessages, so rows for the
                            // last page may still be upserting when it runs.
                            if (ref == countChats) {
                                completeCallback()
                            }
                        }

                        override fun onError(e: QBResponseException) {
                            ref++
                            if (ref == countChats) {
                                completeCallback()
                            }
                        }
                    }
                )
            }
        }
    }

    fun decreaseUnreadMessagesCount(dialogId: String) {
        // Requires a stored row for the id; firstOrNull()!! throws when it is missing.
        HabarApp.getInstance().data.select(ChatModel::class.java)
            .where(ChatModelEntity.CHAT_ID.eq(dialogId)).get().firstOrNull()!!
            .apply {
                // The count only moves down from a positive value, so it never goes below zero;
                // the cached dialog's count is left as it is.
                if (unreadMessageCount != null && unreadMessageCount > 0) {
                    (this as ChatModelEntity).unreadMessageCount -= 1
                    applySchedulers(HabarApp.getInstance().data.upsert(this).toObservable())
                        .subscribe({}, { Log.e(TAG, it.message, it) })
                }
            }
    }

    /**
     * Converts the server messages, upserts them in one batch, and copies the returned Iterable
     * into an ArrayList for callers that need a list.
     */
    internal fun saveMessages(qbChatMessages: List<QBChatMessage>): Observable<ArrayList<MessageModel>> {
        return applySchedulers(
            HabarApp.getInstance().data
                .upsert(MessageConverter.fromQbChatMessageToMessageModel(qbChatMessages))
                .toObservable().map {
                    val result = ArrayList<MessageModel>()
                    result.addAll(it)
                    result
                }
        )
    }

    //QB - HELPER

    fun getDialogs(
        customObjectRequestBuilder: QBRequestGetBuilder,
        callback: QBEntityCallback<ArrayList<QBChatDialog>>
    ) {
        // Overwrites whatever limit the caller set on its own builder, so the builder is changed
        // after the call.
        customObjectRequestBuilder.limit = DIALOG_ITEMS_PER_PAGE
        QBRestChatService.getChatDialogs(null, customObjectRequestBuilder)
            .performAsync(object : QBEntityCallback<ArrayList<QBChatDialog>> {
                override fun onSuccess(dialogs: ArrayList<QBChatDialog>, bundle: Bundle?) {
                    // The callback gets the dialogs only after their occupants are fetched; if
                    // that fetch fails it gets the error.
                    getUsersFromDialogs(dialogs, callback)
                }

                override fun onError(e: QBResponseException) {
                    callback.onError(e)
                }
            })
    }

    /**
     * Callback form: hits the server every time and neither reads nor writes the cache.
     */
    fun getDialogById(dialogId: String, callback: QBEntityCallback<QBChatDialog>) {
        QBRestChatService.getChatDialogById(dialogId).performAsync(object : QBEntityCallback<QBChatDialog> {
            override fun onSuccess(dialog: QBChatDialog, bundle: Bundle?) {
                callback.onSuccess(dialog, bundle)
            }

            override fun onError(e: QBResponseException) {
                callback.onError(e)
            }
        })
    }

    fun getDialogById(dialogId: String): Observable<QBChatDialog> {
        // A cache hit emits at once on the caller's thread with no scheduler applied.
        qbChatDialogs[dialogId]?.let { return Observable.just(it) }
        // On a miss, getFromQBDialogById caches the dialog inside saveDialog, so the map lookup
        // afterwards finds it and emits the QBChatDialog, not the stored ChatModel.
        return getFromQBDialogById(dialogId).map { qbChatDialogs[dialogId] }
    }

    fun getFromQBDialogById(dialogId: String): Observable<ChatModel> {
        return applySchedulers(Observable.fromCallable { QBRestChatService.getChatDialogById(dialogId).perform() }
            .doOnNext { it.initForChat(QBChatService.getInstance()) }
            .flatMap { saveDialog(it) })
    }

    /**
     * No scheduler is applied and both following steps block, so the subscriber must be off the
     * main thread; unknown occupants are stored before the chats so their rows exist when the
     * chats are saved.
     */
    fun getQBDialogs(): Single<List<ChatModel>> {
        return Single.fromCallable { QBRestChatService.getChatDialogs(null, QBRequestGetBuilder()).perform() }
            .doOnSuccess { saveUnknownUsers(it) }
            .flatMap { saveQbDialogs(it) }
    }

    /**
     * Fetches and stores the occupants that the app does not hold yet, so the chats' names are read from the store.
     * Blocks until the upsert finishes; call it off the main thread.
     */
    private fun saveUnknownUsers(dialogs: List<QBChatDialog>) {
        // Occupants are merged and deduplicated, and only ids with no local UserModel are kept;
        // for occupants [1,2] and [2,3] with user 2 stored, ids is [1,3].
        val ids = dialogs.flatMap { it.occupants }.distinct().filter { UserHelper.getUserModelById(it) == null }
        if (ids.isEmpty()) return
        // A page size equal to the id count with page 1 fetches every missing user in one request.
        val qbUsers = QBUsers.getUsersByIDs(ids, QBPagedRequestBuilder(ids.size, 1)).perform()
        HabarApp.getInstance().data.upsert(qbUsers.map { UserHelper.convertToEntry(it) }).toBlocking().value()
    }

    fun saveQbDialogs(qbChatList: List<QBChatDialog>): Single<List<ChatModel>> {
        // Each dialog is cached before the batch upsert; the Single emits the entities built here,
        // not the upsert's return value.
        return Single.fromCallable<List<ChatModel>> {
            val chatModelList = ArrayList<ChatModelEntity>()
            for (qbChat in qbChatList) {
                qbChatDialogs[qbChat.dialogId] = qbChat
                chatModelList.add(toChatModel(qbChat))
            }
            HabarApp.getInstance().data.upsert(chatModelList).toBlocking().value()
            return@fromCallable chatModelList
        }
    }

    fun getUsersFromDialog(dialog: QBChatDialog?, callback: QBEntityCallback<ArrayList<QBUser>>) {
        // A null dialog does nothing and the callback is never called.
        dialog?.let {
            val dialogUsersId = dialog.occupants
            val users = ArrayList<QBUser>()
            for (userId in dialogUsersId) {
                UserHelper.getUserById(userId)?.let {
                    users.add(it)
                }
            }
            // Only when every occupant resolves locally is the local list returned, with a null
            // bundle; otherwise all occupants, not just the missing ones, are fetched from the
            // server in one page.
            if (dialogUsersId.size == users.size) {
                callback.onSuccess(users, null)
                return@let
            }
            val pagedRequestBuilder = QBPagedRequestBuilder(dialogUsersId.size, 1)
            QBUsers.getUsersByIDs(dialogUsersId, pagedRequestBuilder).performAsync(
                object : QBEntityCallback<ArrayList<QBUser>> {
                    override fun onSuccess(qbUsers: ArrayList<QBUser>, bundle: Bundle?) {
                        callback.onSuccess(qbUsers, bundle)
                    }

                    override fun onError(e: QBResponseException) {
                        callback.onError(e)
                    }
                })
        }
    }

    /**
     * Same lookup as the QBChatDialog overload, but from a stored chat, so there is no null case.
     */
    fun getUsersFromDialog(dialog: ChatModel, callback: QBEntityCallback<ArrayList<QBUser>>) {
        val dialogUsersId = dialog.occupants
        val users = java.util.ArrayList<QBUser>(dialogUsersId.size)
        for (userId in dialogUsersId) {
            UserHelper.getUserById(userId)?.let {
                users.add(it)
            }
        }
        if (dialogUsersId.size == users.size) {
            callback.onSuccess(users, null)
            return
        }
        val pagedRequestBuilder = QBPagedRequestBuilder(dialogUsersId.size, 1)
        QBUsers.getUsersByIDs(dialogUsersId, pagedRequestBuilder).performAsync(
            object : QBEntityCallback<ArrayList<QBUser>> {
                override fun onSuccess(qbUsers: ArrayList<QBUser>, bundle: Bundle?) {
                    callback.onSuccess(qbUsers, bundle)
                }

                override fun onError(e: QBResponseException) {
                    callback.onError(e)
                }
            })
    }

    fun uploadFileTask(
        file: File,
        callback: QBEntityCallback<QBAttachment>,
        progressCallback: QBProgressCallback? = null,
        type: String,
        url: String?,
    ) {
        // On success the attachment gets the uploaded file's uid as its id and its publicUrl as
        // its url, with the caller's type string.
        QBContent.uploadFileTask(file, true, url, progressCallback)
            .performAsync(object : QBEntityCallback<QBFile> {
                override fun onSuccess(qbFile: QBFile, bundle: Bundle?) {
                    val attachment = QBAttachment(type)
                    attachment.id = qbFile.uid
                    attachment.url = qbFile.publicUrl
                    callback.onSuccess(attachment, bundle)
                }

                override fun onError(e: QBResponseException) {
                    callback.onError(e)
                }
            })
    }

    internal fun getUsersFromDialogs(
        dialogs: ArrayList<QBChatDialog>,
        callback: QBEntityCallback<ArrayList<QBChatDialog>>
    ) {
        // A HashSet merges occupants shared by several dialogs so each user is requested once.
        val usersId = HashSet<Int>()

        for (dialog in dialogs) {
            usersId.addAll(dialog.occupants)
        }

        getUsersByIds(usersId)
            .flatMap { Observable.just(it) }
            .subscribe({ callback.onSuccess(dialogs, null) }, {
                Log.e(TAG, it.message, it)
                callback.onError(it as? QBResponseException ?: QBResponseException(it.message))
            })
    }

    private fun getUsersByIds(userIds: Collection<Int>): Observable<ArrayList<QBUser>> {
        // Page size equals the id count so every user comes back in one page.
        val requestGetBuilder = QBPagedRequestBuilder(userIds.size, 1)
        return applySchedulers(Observable.fromCallable {
            QBUsers.getUsersByIDs(userIds, requestGetBuilder).perform()
        })
    }

    /**
     * Same pattern as getUsersFromDialogs, with ids taken from message senders and the messages
     * passed back on success.
     */
    private fun getUsersFromMessages(
        messages: ArrayList<QBChatMessage>,
        callback: QBEntityCallback<ArrayList<QBChatMessage>>
    ) {
        val usersId = HashSet<Int>()

        for (message in messages) {
            usersId.add(message.senderId)
        }

        getUsersByIds(usersId)
            .flatMap { Observable.just(it) }
            .subscribe({ callback.onSuccess(messages, null) }, {
                Log.e(TAG, it.message, it)
                callback.onError(it as? QBResponseException ?: QBResponseException(it.message))
            })
    }

    /**
     * Loads every private chat and filters occupants in memory after the scheduler, emitting each
     * match, so it can emit zero or several chats.
     */
    fun getPrivateDialogWithUserObservable(qbUser: QBUser): Observable<ChatModel> = HabarApp.getInstance().data.select(
        ChatModel::class.java
    ).where(ChatModelEntity.TYPE.eq(QBDialogType.PRIVATE.code)).get().toObservable().compose(
        DBHelper.applySchedulers<ChatModel>()
    ).filter { it.occupants.contains(qbUser.id) }

    fun getPrivateDialogWithUserObservable(qbUserId: Int): Observable<ChatModel> =
        HabarApp.getInstance().data.select(ChatModel::class.java)
            .where(ChatModelEntity.TYPE.eq(QBDialogType.PRIVATE.code)).get().toObservable()
            .compose(DBHelper.applySchedulers<ChatModel>()).filter { it.occupants.contains(qbUserId) }

    /**
     * Synchronous form that returns the first private chat containing the user, or null; a null
     * row or null occupants counts as no match.
     */
    fun getPrivateDialogWithUser(qbUserId: Int): ChatModel? {
        return HabarApp.getInstance().data.select(ChatModel::class.java)
            .where(ChatModelEntity.TYPE.eq(QBDialogType.PRIVATE.code)).get()
            .firstOrNull {
                return@firstOrNull it?.occupants?.contains(qbUserId) ?: false
            }
    }

    /**
     * Used by isPrivateDialogExist; matches on the QBUser's id over all stored private chats.
     */
    private fun hasPrivateDialogWithUser(qbUser: QBUser): Boolean =
        HabarApp.getInstance().data.select(ChatModel::class.java)
            .where(ChatModelEntity.TYPE.eq(QBDialogType.PRIVATE.code)).get().toList()
            .any {
                it.occupants.contains(qbUser.id)
            }

    fun hasPrivateDialogWithUser(qbUserId: Int): Boolean =
        HabarApp.getInstance().data.select(ChatModel::class.java)
            .where(ChatModelEntity.TYPE.eq(QBDialogType.PRIVATE.code)).get().toList()
            .any { it.occupants.contains(qbUserId) }

    fun hasDialogWithId(dialogId: String): Boolean =
        HabarApp.getInstance().data.select(ChatModel::class.java)
            .where(ChatModelEntity.CHAT_ID.eq(dialogId)).get().firstOrNull() != null

    /**
     * Requires a stored row for the id; the cast throws when firstOrNull returns null.
     */
    fun updateDialog(dialogId: String, chatMessage: QBChatMessage) {
        (HabarApp.getInstance().data.select(ChatModelEntity::class.java)
            .where(ChatModelEntity.CHAT_ID.eq(dialogId)).get().firstOrNull() as ChatModelEntity)
            .apply {
                // dateSent is in seconds and Date takes milliseconds, so 1000 becomes
                // Date(1000000).
                lastMessageDate = Date(chatMessage.dateSent * 1000)
                lastMessageText = chatMessage.body
                // A null count starts at 1, so the first unread message gives 1, not null plus
                // one.
                unreadMessageCount = if (unreadMessageCount != null) unreadMessageCount!! + 1 else 1
                lastMessageUserId = chatMessage.senderId
                // The chats tab's badge sums the cached dialogs, so the cached count follows this one.
                qbChatDialogs[dialogId]?.unreadMessageCount = unreadMessageCount

                // The stored update runs asynchronously while the cache already holds the new
                // count.
                HabarApp.getInstance().data.update(this).toObservable()
                    .compose(DBHelper.applySchedulers<ChatModelEntity>())
                    .subscribe({}, { Log.e(TAG, it.message, it) })
            }
    }

    /**
     * Like updateDialog but leaves the unread count unchanged.
     */
    fun updateDialogLastMessage(dialogId: String, chatMessage: QBChatMessage) {
        (HabarApp.getInstance().data.select(ChatModelEntity::class.java)
            .where(ChatModelEntity.CHAT_ID.eq(dialogId)).get().firstOrNull()
                as ChatModelEntity).apply {
            lastMessageDate = Date(chatMessage.dateSent * 1000)
            lastMessageText = chatMessage.body
            lastMessageUserId = chatMessage.senderId
            HabarApp.getInstance().data.update(this).toObservable()
                .compose(DBHelper.applySchedulers<ChatModelEntity>())
                .subscribe({}, { Log.e(TAG, it.message, it) })
        }
    }

    fun readDialogMessages(dialogId: String) {
        (HabarApp.getInstance().data.select(ChatModelEntity::class.java)
            .where(ChatModelEntity.CHAT_ID.eq(dialogId)).get()
            .firstOrNull() as ChatModelEntity).apply {
            // Reset both the stored row and the cache copy's count.
            unreadMessageCount = 0
            qbChatDialogs[dialogId]?.unreadMessageCount = 0
            HabarApp.getInstance().data.update(this).toObservable()
                .compose(DBHelper.applySchedulers<ChatModelEntity>())
                .subscribe({}, { Log.e(TAG, it.message, it) })

        }
    }

    /**
     * The cache is written at call time, while the batch upsert runs only when the Observable is
     * subscribed.
     */
    fun saveDialogs(data: List<QBChatDialog>): Observable<Iterable<ChatModel>> {
        val storeDialogs = ArrayList<ChatModelEntity>()

        for (dbDialog in data) {
            qbChatDialogs[dbDialog.dialogId] = dbDialog
            storeDialogs.add(toChatModel(dbDialog))
        }

        return HabarApp.getInstance().data.upsert(storeDialogs).toObservable()
            .compose(DBHelper.applySchedulers<Iterable<ChatModel>>())
    }

    fun saveDialog(dialog: QBChatDialog): Observable<ChatModel> {
        // The cache is written immediately even if nobody subscribes; the store row is written
        // only on subscription.
        qbChatDialogs[dialog.dialogId] = dialog
        return HabarApp.getInstance().data.upsert(toChatModel(dialog)).toObservable()
            .compose(DBHelper.applySchedulers<ChatModel>())
    }

    fun updateDialog(chatModel: ChatModel): Observable<ChatModel> {
        return applySchedulers(HabarApp.getInstance().data.upsert(chatModel).toObservable())
    }

    fun toChatModel(dialog: QBChatDialog): ChatModelEntity {
        val store = ChatModelEntity()
        store.chatId = dialog.dialogId
        store.createdAt = dialog.createdAt
        store.name = dialog.name
        store.roomJid = dialog.roomJid
        // Requires the dialog to have an owner id; !! throws otherwise.
        store.ownerId = dialog.userId!!
        store.type = dialog.type.code
        // Without a last message the three last-message fields keep the entity's defaults; the
        // send time is converted from seconds to milliseconds.
        if (dialog.lastMessage != null) {
            store.lastMessageText = dialog.lastMessage
            store.lastMessageUserId = dialog.lastMessageUserId
            store.lastMessageDate = Date(dialog.lastMessageDateSent * 1000)
        }
        store.photo = dialog.photo
        store.unreadMessageCount = dialog.unreadMessageCount
        store.occupants = dialog.occupants
        return store
    }

    /**
     * Reverse of toChatModel, except that occupants are not copied.
     */
    fun toQbChat(chat: ChatModel) = QBChatDialog().apply {
        dialogId = chat.chatId
        createdAt = chat.createdAt
        name = chat.name
        roomJid = chat.roomJid
        userId = chat.ownerId
        lastMessage = chat.lastMessageText
        lastMessageUserId = chat.lastMessageUserId
        // Integer division turns milliseconds back into seconds and drops the remainder, so 1500
        // ms becomes 1.
        lastMessageDateSent = chat.lastMessageDate.time / 1000
        photo = chat.photo
        unreadMessageCount = chat.unreadMessageCount
        // Any stored code other than PUBLIC_GROUP or GROUP maps to PRIVATE.
        type = when {
            chat.type == QBDialogType.PUBLIC_GROUP.code -> QBDialogType.PUBLIC_GROUP
            chat.type == QBDialogType.GROUP.code -> QBDialogType.GROUP
            else -> QBDialogType.PRIVATE
        }
    }

    fun getChatById(id: String): ChatModel? {
       return HabarApp.getInstance().data.select(ChatModel::class.java)
            .where(ChatModelEntity.CHAT_ID.eq(id)).get().firstOrNull()
    }

    fun getChatByIdForEdit(id: String): ChatModelEntity {
        return HabarApp.getInstance().data.select(ChatModelEntity::class.java).where(
            ChatModelEntity.CHAT_ID.eq(id)).get().firstOrNull()
    }

    /**
     * value() runs the delete synchronously on the caller's thread.
     */
    fun removeChatById(id: String) {
        HabarApp.getInstance().data.delete(ChatModel::class.java).where(
            ChatModelEntity.CHAT_ID.eq(id)).get().value()
    }

    /**
     * Ordered by last message date, newest first; runs synchronously.
     */
    fun getChats(): List<ChatModel> =
        HabarApp.getInstance().data.select(ChatModel::class.java)
            .orderBy(ChatModelEntity.LAST_MESSAGE_DATE.desc()).get().toList()

    /**
     * The query runs when this method is called, not on subscription, because Single.just takes a
     * value already computed.
     */
    fun getChatsFromDb(): Single<List<ChatModel>> {
        return Single.just(
            HabarApp.getInstance().data.select(ChatModel::class.java)
                .orderBy(ChatModelEntity.LAST_MESSAGE_DATE.desc()).get().toList())
    }

    /**
     * Emits every message of the chat, newest first; taking the first emission gives the latest.
     */
    fun getLastMessageByChatIdAsObservable(id: String): Observable<MessageModel> =
        HabarApp.getInstance().data.select(MessageModel::class.java)
            .where(MessageModelEntity.CHAT_ID.eq(id))
            .orderBy(MessageModelEntity.DATE.desc()).get().toObservable()

    fun getLastMessageByChatId(id: String): MessageModel? =
        HabarApp.getInstance().data.select(MessageModel::class.java)
            .where(MessageModelEntity.CHAT_ID.eq(id))
            .orderBy(MessageModelEntity.DATE.desc()).get().firstOrNull()

    fun getMessageById(id: String): MessageModel? =
        HabarApp.getInstance().data.select(MessageModel::class.java)
            .where(MessageModelEntity.ID.eq(id)).get().firstOrNull()

    /**
     * Collects every stored chat into one list, unordered, with no scheduler applied.
     */
    fun getChatsAsObservable(): Observable<List<ChatModel>> =
        HabarApp.getInstance().data.select(ChatModel::class.java)
            .get().toObservable().toList()

    /**
     * Sums unread counts over cached dialogs only, skipping nulls; chats present only in the store
     * add nothing.
     */
    val unreadMessageCount: Int
        get() = qbChatDialogs.values.mapNotNull { it.unreadMessageCount }.sum()

    fun isPrivateDialogExist(allSelectedUsers: List<QBUser>): Boolean {
        val selectedUsers = ArrayList<QBUser>()
        selectedUsers.addAll(allSelectedUsers)
        // Removes the current user by equality; requires a stored current user.
        selectedUsers.remove(SharedPrefsHelper.getInstance().qbUser!!)

        // True only for exactly one other user with whom a stored private chat exists: [me, A]
        // checks A, while [A, B] gives false.
        return selectedUsers.size == 1 && hasPrivateDialogWithUser(selectedUsers[0])
    }

    fun getCurrentUser(): QBUser = QBChatService.getInstance().user

    private fun buildChatConfigs(): QBChatService.ConfigurationBuilder {
        val configurationBuilder = QBChatService.ConfigurationBuilder()
        val tcpConfigurationBuilder: QBTcpConfigurationBuilder =
            configurationBuilder.setKeepAlive(true).setSocketTimeout(CHAT_SOCKET_TIMEOUT)
        // Autojoin is off, so rooms are joined only through the join methods above.
        tcpConfigurationBuilder.setAutojoinEnabled(false)
        return configurationBuilder
    }

    fun clear() {
        // Deletes every stored chat synchronously; the dialog cache and stored messages are left
        // as they are.
        HabarApp.getInstance().data.delete(ChatModelEntity::class.java).get().value()
    }

    fun updateGroupChatDialogName(chatModel: ChatModel, text: String): Observable<ChatModel> {
        val chatId = chatModel.chatId

        return applySchedulers(getDialogById(chatId)
            .doOnNext { it.name = text }
            .flatMap { dialog ->
                Observable.fromCallable {
                    QBRestChatService.updateGroupChatDialog(dialog, QBDialogRequestBuilder()).perform()
                }.flatMap { saveDialog(it) }
            }
        )
    }

    fun updateGroupChatDialogAvatar(chatModel: ChatModel, photo: String,
        requestBuilder: QBDialogRequestBuilder): Observable<ChatModel> {
        val chatId = chatModel.chatId

        return applySchedulers(getDialogById(chatId)
            .doOnNext { it.photo = photo }
            .map { QBRestChatService.updateGroupChatDialog(it, requestBuilder) }
            .flatMap { request ->
                Observable.fromCallable { request.perform() }
                    .flatMap { saveDialog(it) }
            }
        )
    }

    fun updateGroupChatDialogOccupants(
        chatModel: ChatModel,
        requestBuilder: QBDialogRequestBuilder
    ): Observable<ChatModel> {
        val chatId = chatModel.chatId

        // The caller's builder carries the occupant changes; the updated dialog from the server
        // replaces the cached one and the stored row.
        return applySchedulers(getDialogById(chatId)
            .map { QBRestChatService.updateGroupChatDialog(it, requestBuilder) }
            .flatMap { request ->
                Observable.fromCallable { request.perform() }
                    .flatMap { saveDialog(it) }
            }
        )
    }

    fun search(query: String): List<ChatModel> =
        HabarApp.getInstance().data.select(ChatModel::class.java).where(
            ChatModelEntity.NAME.like("%"+query+"%")).get().toList() ?: emptyList()

    private const val CHAT_SOCKET_TIMEOUT = 0
    /**
     * Page size forced onto the builder in getDialogs.
     */
    private const val DIALOG_ITEMS_PER_PAGE = 100
    /**
     * Messages requested per dialog for each page in loadChatsHistory.
     */
    private const val CHAT_HISTORY_ITEMS_PER_PAGE = 15
    /**
     * Server field the history requests sort on, descending.
     */
    private val CHAT_HISTORY_ITEMS_SORT_FIELD = "date_sent"
}
