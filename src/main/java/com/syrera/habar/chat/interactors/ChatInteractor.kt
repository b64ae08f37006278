/*
 * Keeps one chat dialog's messages in memory for a screen and reports every list change through
 * changeEvents as ChangeData values (ADD, ADDRANGE, UPDATE, REMOVE, CLEAN, LAST_ACTIVITY). Paging
 * runs through LoadMessagesThread on a single-thread executor: it reads local storage, then remote
 * history, and hands results to the main looper as posted runnables. Every send method follows the
 * same path: build the message with MessageFactory, save it through messageRepository, append it
 * with addMessage, then tryToSendMessage queues a SendMessagesJob. Construction registers
 * listeners and starts the occupant-location and last-activity requests, and destroy unsubscribes
 * the stored subscriptions.
 */
package com.syrera.habar.chat.interactors

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.text.TextWatcher
import android.util.Log
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.google.gson.GsonBuilder
import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.base.models.AnswerMessage
import com.syrera.habar.base.models.ChatMessageType
import com.syrera.habar.base.models.ChatMessageTypeDeserializer
import com.syrera.habar.base.models.LocationRightType
import com.syrera.habar.base.models.MessageStatus
import com.syrera.habar.base.models.MessageType
import com.syrera.habar.base.models.Sticker
import com.syrera.habar.chat.adapter.ChatAnswerMessageViewModel
import com.syrera.habar.chat.adapter.ChatDocumentMessageViewModel
import com.syrera.habar.chat.adapter.ChatImageMessageViewModel
import com.syrera.habar.chat.adapter.ChatMessageViewModel
import com.syrera.habar.chat.adapter.ChatSoundMessageViewModel
import com.syrera.habar.chat.adapter.ChatVideoMessageViewModel
import com.syrera.habar.chat.interactors.ChangeType.*
import com.syrera.habar.chat.managers.DialogsManager
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.MessageFactory
import com.syrera.habar.database.MessageHelper
import com.syrera.habar.database.MessageModel
import com.syrera.habar.database.MessageModelEntity
import com.syrera.habar.database.UserHelper
import com.syrera.habar.database.repositories.DialogRepositoryImpl
import com.syrera.habar.database.repositories.MessageRepositoryImpl
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.location.user_settings.LocationSharingState
import com.syrera.habar.location.user_settings.setLocationRightIsAnswered
import com.syrera.habar.location.user_settings.setLocationSharingStatus
import com.syrera.habar.rest.services.GeoService
import com.syrera.habar.services.chatjob.ChatContentInfo
import com.syrera.habar.services.chatjob.SendMessagesJob
import com.syrera.habar.utils.NetworkConnectivityManager
import com.syrera.habar.utils.ResourceUtils
import com.syrera.habar.utils.RxUtils
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.getDate
import com.syrera.habar.utils.qb.QbDialogUtils
import com.syrera.habar.utils.toLocationRightType
import com.quickblox.chat.QBChatService
import com.quickblox.chat.listeners.QBChatDialogTypingListener
import com.quickblox.chat.model.QBChatDialog
import rx.Completable
import rx.Observable
import rx.Single
import rx.Subscription
import rx.functions.Func2
import rx.subjects.PublishSubject
import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * When messageId and messageDate are both given, the first page is read around messageDate instead
 * of around the newest messages.
 */
class ChatInteractor(
        private val context: Context,
        val qbChatDialog: QBChatDialog,
        val messageId: String? = null,
        val messageDate: Date? = null) : ChatContentInfo.DownloadListListener{

    private val dialogsManager = DialogsManager.getInstance()
    private var dialogsSubscription: Subscription? = null
    private val sharedPrefsHelper = SharedPrefsHelper.getInstance()
    private val messageRepository = MessageRepositoryImpl()
    private val dialogRepository = DialogRepositoryImpl()
    private var connectionSubscription: Subscription? = null
    private var lastActivitySubscription: Subscription? = null

    /**
     * The !! throws if no QuickBlox user is stored, so a user must be signed in before this class
     * is built.
     */
    val userId = sharedPrefsHelper.qbUser!!.id
    /**
     * A PublishSubject replays nothing, so observers get only the events emitted after they
     * subscribe. Once showError calls onError, the subject is terminated and later onNext calls
     * reach no one.
     */
    val changeEvents = PublishSubject.create<ChangeData>()
    /**
     * Set in loadMore before the load is queued, so callers see it at once, even while the worker
     * is still busy.
     */
    @Volatile
    var isLoading: Boolean = false
    /**
     * Passed to the non-first local query, so it controls whether firstMessageDate limits that
     * query.
     */
    var needToUseDate: Boolean = false

    /**
     * A single worker thread makes queued loads run one at a time, in the order they were
     * submitted. The thread ends after a minute idle, so none outlives the chat.
     */
    private val loadMessagesExecutor = ThreadPoolExecutor(1, 1, 1, TimeUnit.MINUTES, LinkedBlockingQueue<Runnable>()).apply { allowCoreThreadTimeOut(true) }
    /**
     * Starts at the moment of construction and anchors every local page after the first. It is
     * volatile because the loader thread reads it.
     */
    @Volatile
    var firstMessageDate = Date()
    /**
     * Only while this is true can the messageId/messageDate anchor be used.
     */
    var isFirstLoad = true
    /**
     * Cleared while addMessage or addMessages changes messageList and set again when they finish.
     */
    var canLoad = true
    /**
     * Offset into remote history, raised by the size of each fetched page: after two full pages of
     * 50 the next request skips 100.
     */
    var downloadedFromRemote = 0

    val messageList : MutableList<ChatMessageViewModel> = mutableListOf()
    var lastActivity:String = ""
    val handler = Handler(Looper.getMainLooper())
    /**
     * A loadMessages call that finds this flag set returns without loading anything.
     */
    val loadingThreadIsWorking = AtomicBoolean(false)
    /**
     * Both lazies build their value from a provider object that holds this interactor.
     */
    val textChangeWatcher : TextWatcher by lazy(TextChangeWatcherProvider(this))
    private val typingListener : QBChatDialogTypingListener by lazy(TypingListenerProvider(this))
    private var checkOccupantsLocationAvailabilitySubscription: Subscription? = null
    @Volatile
    var occupantsLocationAvailable: Boolean? = null


    init {
        // Downloads report back to onDownloadCompleted, which refreshes the row for the finished
        // message.
        ChatContentInfo.listener = this

        dialogsSubscription = dialogsManager.eventsObservable
                .compose(RxUtils.applySchedulers())
                .subscribe(ChatInteractorDialogsListener(this))


        // Typing and last-activity tracking only start for private dialogs.
        initTypeListener()
        checkOccupantsLocationAvailability();
    }

    internal fun checkOccupantsLocationAvailability() {
        // Drops any request still running, so an older response can't overwrite a newer one.
        checkOccupantsLocationAvailabilitySubscription?.unsubscribe();
        // Only geo entries whose qbUserId is an occupant of this dialog are kept, and null
        // occupants filter out every entry. OccupantsLocationFilter then reduces the remaining
        // list to one Boolean.
        checkOccupantsLocationAvailabilitySubscription = GeoService.api.getUserGeo(listOf(qbChatDialog.dialogId))
                .map { it.filter {  (qbChatDialog.occupants ?: emptyList<Int>()).contains(it.qbUserId) } }
                .map(OccupantsLocationFilter)
                .applySchedulers().subscribe({
                   occupantsLocationAvailable = it
                }, OccupantsErrorLogger)
    }

    /**
     * Clears each subscription reference after unsubscribing, so a second call does nothing.
     */
    fun destroy() {
        dialogsSubscription?.unsubscribe()
        dialogsSubscription = null
        checkOccupantsLocationAvailabilitySubscription?.unsubscribe();
        checkOccupantsLocationAvailabilitySubscription = null;
        connectionSubscription?.unsubscribe();
        connectionSubscription = null;
        lastActivitySubscription?.unsubscribe()
        lastActivitySubscription = null
    }

    override fun onDownloadCompleted(message: MessageModel) {
        // The callback can arrive off the main thread. Posting it keeps reads of messageList on
        // the main looper.
        handler.post {
            val index = messageList.indexOfFirst { viewModel ->  viewModel.message.id == message.id}
            // An index of -1 means the message is no longer in the list, for example after
            // clearChat, so no event is sent.
            if(index != -1) {
                changeEvents.onNext(ChangeData(UPDATE, index))
            }
        }
    }

    fun clearChat(){
        messageList.clear()
        // CLEAN carries no index, because observers are expected to drop every row.
        changeEvents.onNext(ChangeData(CLEAN))
    }

    fun loadMore() {
        // Each call queues another load. The executor runs them one after another, never in
        // parallel.
        val thread = LoadMessagesThread()
        isLoading = true
        loadMessagesExecutor.submit(thread)
    }

    /**
     * Messages of other dialogs are ignored. Messages from other senders are marked RECEIVED and
     * saved again without waiting; the cast throws if the model is not a MessageModelEntity.
     */
    fun addMessage(message: MessageModel){
        if(message.chatId != qbChatDialog.dialogId){
            return
        }
        canLoad = false

        messageList.add(createViewModel(message))
        // The new row is always last, so its index is size - 1.
        changeEvents.onNext(ChangeData(ADD, messageList.size - 1))
        if(message.senderId != userId){
            message as MessageModelEntity
            message.status = MessageStatus.RECEIVED.code
            messageRepository.saveMessage(message).applySchedulers().subscribe()
        }
        canLoad = true
    }

    /**
     * The list grows by one ADDRANGE event: with 10 rows and 3 messages it emits ADDRANGE(10, 3),
     * covering indexes 10 to 12.
     */
    fun addMessages(messages: List<MessageModel>){
        canLoad = false
        val viewModels = messages.map {
            createViewModel(it)
        }
        val startIndex = messageList.size
        val range = messages.size
        messageList.addAll(viewModels)
        changeEvents.onNext(ChangeData(ADDRANGE, startIndex, range))

        // Only messages from other senders are changed here: each is marked RECEIVED and saved.
        // The current user's own messages are not saved again.
        messages.forEach {
            if(it.senderId == userId) {
                val args = PersistableBundleCompat()
                args.putString(SendMessagesJob.ARG_DIALOG_ID, qbChatDialog.dialogId)
            }else {
                it as MessageModelEntity
                it.status = MessageStatus.RECEIVED.code
                messageRepository.saveMessage(it).applySchedulers().subscribe()
            }
        }
        canLoad = true
    }

    fun showPostcardMessage (message: MessageModel){
        // Postcards take the same path as any single incoming message, including the dialog check.
        addMessage(message)
    }

    /**
     * Copies status, readIds and deliveredIds onto the model already in the list, in place, and
     * emits UPDATE for that row. Unknown ids are ignored.
     */
    fun updateMessageStatus(message: MessageModel) {
        val index = messageList.indexOfFirst { it.message.id == message.id }
        if (index != -1) {
            messageList[index].message.status = message.status
            messageList[index].message.readIds = message.readIds
            messageList[index].message.deliveredIds = message.deliveredIds
            changeEvents.onNext(ChangeData(UPDATE, index))
        }
    }

    /**
     * The message is saved before it is shown or queued. The row and the job therefore only appear
     * once a stored record exists, with the id the job looks up.
     */
    fun sendTextMessage(text: String) {
        val newMessage = MessageFactory.createTextMessage(qbChatDialog.dialogId, userId, text)
        messageRepository.saveMessage(newMessage)
                .applySchedulers().subscribe { message ->
                    addMessage(message)
                    tryToSendMessage(message)
                }
    }

    fun sendAnswerMessage(originalMessage: MessageModel, answerText: String) {
        // fromCallable puts off building the reply until subscription, so the factory's work runs
        // under the schedulers from applySchedulers, not on the caller's thread.
        val single = Single.fromCallable {
            MessageFactory.createAnswerMessage(context, qbChatDialog.dialogId, userId, originalMessage, answerText)
        }.flatMap { messageRepository.saveMessage(it) }
        single.applySchedulers()
                .subscribe { message ->
                    addMessage(message)
                    tryToSendMessage(message)
                }
    }

    fun sendStickerMessage(sticker: Sticker){
        val single = Single.fromCallable {
            MessageFactory.createStickerMessage(qbChatDialog.dialogId, userId, sticker)
        }.flatMap { messageRepository.saveMessage(it) }
        single.applySchedulers()
                .subscribe { message ->
                    addMessage(message)
                    tryToSendMessage(message)
                }
    }

    /**
     * Two static-map images of the same point are fetched, a 200x200 preview and a 600x600 full
     * view. The base URL can be overridden by the habar.google.url system property.
     */
    fun sendLocationMessage(location: Location, name: String?) {
        val lat = location.latitude
        val lng = location.longitude

        // Zoom 18 centres the map on the coordinates, with one marker at the same point.
        val urlString = System.getProperty("habar.google.url", "https://maps.googleapis.com/") + "maps/api/staticmap?" +
                "center=$lat,$lng" +
                "&zoom=18" +
                "&size=200x200" +
                // The marker's separator goes percent-encoded (%7C, "|"): a raw "|" is not a legal URI character.
                "&markers=color:0x00b25f%7C$lat,$lng" +
                "&key=YOUR_GOOGLE_MAPS_API_KEY"

        val fullUrlString = System.getProperty("habar.google.url", "https://maps.googleapis.com/") + "maps/api/staticmap?" +
                "center=$lat,$lng" +
                "&zoom=18" +
                "&size=600x600" +
                "&markers=color:0x00b25f%7C$lat,$lng" +
                "&key=YOUR_GOOGLE_MAPS_API_KEY"

        // Random UUID names stop two location messages from overwriting each other's cached
        // images.
        val previewFilePath = HabarApp.getInstance().cacheDir.absolutePath + File.separator + UUID.randomUUID() + ".jpg"
        val fullFilePath = HabarApp.getInstance().cacheDir.absolutePath + File.separator + UUID.randomUUID() + ".jpg"

        // zip waits for both images. If either download fails, no message is built or saved, and
        // the preview URL is stored in the message along with both files.
        val single = Single.zip(
                messageRepository.createLocationBitmap(urlString, previewFilePath),
                messageRepository.createLocationBitmap(fullUrlString, fullFilePath),
                Func2<File, File, MessageModel> { smallFile, bigFile -> MessageFactory.createLocationMessage(qbChatDialog.dialogId, userId, smallFile, bigFile, urlString, name, lat, lng) })
                .flatMap { messageRepository.saveMessage(it) }
        single.applySchedulers()
                .subscribe { message ->
                    addMessage(message)
                    tryToSendMessage(message)
                }
    }

    fun sendImageMessage(file: File, text: String) {
        // The image is first reduced to a 160x160 bitmap, and ImageMessageMapper builds the
        // message from it, the file and the caption.
        val single = messageRepository.createBitmapFromImage(file, 160, 160)
                .flatMap(ImageMessageMapper(this, file, text))
                .flatMap { messageRepository.saveMessage(it) }
        single.applySchedulers()
                .subscribe { message ->
                    addMessage(message)
                    tryToSendMessage(message)
                }
    }

    fun sendVideoMessage(file: File) {
        // A frame taken from the video feeds VideoMessageMapper, which builds the message.
        val single = messageRepository.createBitmapFromVideo(file)
                .flatMap(VideoMessageMapper(this, file))
                .flatMap { messageRepository.saveMessage(it) }
        single.applySchedulers()
                .subscribe { message ->
                    addMessage(message)
                    tryToSendMessage(message)
                }
    }

    fun sendSoundMessage(file: File, duration: Float, histogram: List<Float>) {
        // Duration and histogram go into the message unchanged.
        val single = Single.fromCallable { MessageFactory.createSoundMessage(qbChatDialog.dialogId, userId, file, duration, histogram) }
                .flatMap { messageRepository.saveMessage(it) }
        single.applySchedulers()
                .subscribe { message ->
                    addMessage(message)
                    tryToSendMessage(message)
                }
    }

    fun sendDocumentMessage(file: File) {
        // createDocumentInfo reads details of the file first, and DocumentMessageMapper turns them
        // into the message.
        val single = messageRepository.createDocumentInfo(file)
                .flatMap(DocumentMessageMapper(this, file))
                .flatMap { messageRepository.saveMessage(it) }
        single.applySchedulers()
                .subscribe { message ->
                    addMessage(message)
                    tryToSendMessage(message)
                }
    }

    /**
     * Unlike the other send methods, nothing runs until the returned Completable is subscribed.
     * Each subscription builds, saves, shows and queues a new message.
     */
    fun sendLocationRightMessage(type: LocationRightType, endTime: Date?): Completable =
            Single.fromCallable { MessageFactory.createLocationRightMessage(qbChatDialog.dialogId, userId, type, endTime) }
                    .flatMap { messageRepository.saveMessage(it) }
                    .applySchedulers()
                    .doOnSuccess {
                        addMessage(it)
                        tryToSendMessage(it)
                    }.toCompletable()
    
    /**
     * On success the repository emits the deleted ids, which are then removed from messageList. A
     * failure terminates changeEvents through showError.
     */
    fun deleteMessages(messages: List<MessageModel>) {
        messageRepository.deleteMessages(messages)
                .applySchedulers()
                .subscribe(
                        this::deleteMessagesFromList,
                        this::showError
                )
    }

    /**
     * Nothing happens until the Completable is subscribed. Each batch of at most 100 stored
     * messages is deleted as it arrives, and messageList is left unchanged.
     */
    fun clearChatHistory(): Completable {
        return messageRepository
                .getAllMessagesPartially(qbChatDialog.dialogId, 100)
                .flatMap { messageRepository.deleteMessages(it).toObservable() }
                .toCompletable()
    }

    /**
     * Analytics and the dialog's last-message info are updated on every call. The send job is only
     * scheduled while a connection is up, and it receives the message id as an extra.
     */
    private fun tryToSendMessage(message: MessageModel) {
        AnalyticsService.asyncLogSentMessageEvent(message)
        dialogRepository.updateLastMessageInfo(qbChatDialog.dialogId, message)
        // Если подключено интернет соединение то сразу отправляем сообщение
        if (NetworkConnectivityManager.isConnected()) {
            val args = PersistableBundleCompat()
            args.putString(SendMessagesJob.ARG_MESSAGE_ID, message.id)
            // startNow asks the job library to run the job right away, not after a delay.
            JobRequest.Builder(SendMessagesJob.TAG).addExtras(args).startNow().build().schedule()
        }
    }

    internal fun createViewModel(message: MessageModel): ChatMessageViewModel {
        val extraInfo = message.systemInfo
        val type: ChatMessageType? = extraInfo?.let { json ->
            try {
                GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .registerTypeAdapter(ChatMessageType::class.java, ChatMessageTypeDeserializer())
                        .create()
                        .fromJson(json, ChatMessageType::class.java)
            } catch (throwable: Throwable) {
                Log.e("json -> toObject", json, throwable)
                null as ChatMessageType?
            }
        }
        // The cast to MessageModelEntity in every branch throws for any other MessageModel
        // implementation.
        return when (type?.type ?: MessageType.TEXT) {
            MessageType.ANSWER -> {
                val answerMessage = type as AnswerMessage
                val first = answerMessage.firstMessage.senderId.toInt()
                // A reply to the current user's own message gets a localized sender label.
                // Otherwise the stored user's full name is used, or an empty string when that user
                // isn't stored.
                val senderName: String = if (userId == first) {
                    context.getString(R.string.SenderNameForReplyMessage)
                } else {
                    UserHelper.getUserById(first)?.fullName ?: ""
                }
                ChatAnswerMessageViewModel(false, message as MessageModelEntity, senderName)
            }
            MessageType.SOUND_ATTACHMENT -> ChatSoundMessageViewModel(false, message as MessageModelEntity)
            MessageType.IMAGE_ATTACHMENT -> ChatImageMessageViewModel(false, message as MessageModelEntity)
            MessageType.VIDEO_ATTACHMENT -> ChatVideoMessageViewModel(false, message as MessageModelEntity)
            MessageType.DOCUMENT_ATTACHMENT -> ChatDocumentMessageViewModel(false, message as MessageModelEntity)
            else -> ChatMessageViewModel(false, message as MessageModelEntity)
        }
    }

    /**
     * Ids are removed one at a time, and each REMOVE index refers to the list after earlier
     * removals. For example, with [a, b, c] and ids [a, c], a goes at index 0, then c at index 1.
     */
    private fun deleteMessagesFromList(messageIds: List<String>) {
        messageIds.forEach { id ->
            val index = messageList.indexOfFirst { it.message.id == id }
            if (index != -1) {
                messageList.removeAt(index)
                changeEvents.onNext(ChangeData(REMOVE, index))
            }
        }
    }

    private fun showError(e: Throwable) {
        // The error ends the event stream for every subscriber.
        changeEvents.onError(e)
    }

    /**
     * Sets the sharing state for one user, where the other overload sets it for a whole chat; both
     * then share one flow.
     */
    fun onSettingsAccessSelected(state: LocationSharingState, userId: Int, messageId: String?) {
        onSettingAccessSelected(setLocationSharingStatus(userId,state), state, messageId);
    }

    fun onSettingsAccessSelected(state: LocationSharingState, chatId: String, messageId: String?) {
        onSettingAccessSelected(chatId.setLocationSharingStatus(state), state, messageId);
    }

    /**
     * The steps run in a fixed order: save the new sharing status, send a location-right message
     * for that state and its end date, then mark the request as answered. The andThen arguments
     * are built when the chain is assembled, so the stored request is looked up before the status
     * update runs.
     */
    private fun onSettingAccessSelected(completable: Completable, state: LocationSharingState, messageId: String?) {

        // Marks the original location-right request as answered, if it is still stored
        val complete = completable
                .andThen(sendLocationRightMessage(state.toLocationRightType(), state.getDate()))
                .andThen(messageId?.let {
                    // If messageId is null or no stored message has that id, the last step simply
                    // completes.
                    MessageHelper.getMessageModelById(messageId)?.let { entity -> entity.setLocationRightIsAnswered() }
                        } ?: Completable.complete())

        // SettingAccessUpdateAction receives the request id once every step has succeeded.
        complete
                .applySchedulers()
                .subscribe(SettingAccessUpdateAction(this, messageId), SettingAccessErrorLogger)
    }

    /**
     * Removing the typing listener before adding it keeps repeated calls from registering it
     * twice.
     */
    private fun initTypeListener() {
        if(qbChatDialog.isPrivate) {
            qbChatDialog.removeIsTypingListener(typingListener)
            qbChatDialog.addIsTypingListener(typingListener)
            // The first value polls at once, then a poll runs every minute. retryWhen resubscribes
            // a minute after any error, for example a missing dialog, so polling keeps going.
            lastActivitySubscription = Observable.just(0L)
                    .concatWith(Observable.interval(1, TimeUnit.MINUTES))
                    .map {
                        // The !! throws when the dialog is not stored locally. retryWhen then
                        // retries after a minute instead of ending the polling.
                        val dialog = ChatHelper.getChatById(qbChatDialog.dialogId)
                        // Last activity comes back in seconds. 90 gives a Date 90,000 ms before
                        // now, and DateLabelFormatter then turns it into a label.
                        val secondsAgo = QBChatService.getInstance().getLastUserActivity(QbDialogUtils.getDialogUserId(dialog!!))
                        Date(System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(secondsAgo))
                    }
                    .map (DateLabelFormatter)
                    .retryWhen { errors -> errors.delay(1, TimeUnit.MINUTES) }
                    .applySchedulers()
                    .subscribe({
                        // The formatted label is stored in lastActivity, and LAST_ACTIVITY tells
                        // observers to read it.
                        lastActivity = ResourceUtils.getString(R.string.LastEntryText, it)
                        changeEvents.onNext(ChangeData(LAST_ACTIVITY))
                    }, TypeListenerErrorLogger)
        }
    }

    /**
     * Each queued load is one instance. Pages hold up to 50 messages, both locally and remotely.
     */
    inner class LoadMessagesThread: Callable<Unit>{
        val interactor get() = this@ChatInteractor
        private val limit = 50

        override fun call() {
            loadMessages()
        }

        /**
         * One page is read locally and sent to the list first, then remote history is fetched and
         * saved, and the finish marker is posted last.
         */
        fun loadMessages(){
            if (loadingThreadIsWorking.get()) {
                return
            }
            loadingThreadIsWorking.set(true)

            var localMessages: List<MessageModel>
            try {
                // The messageId/messageDate anchor is only used on the first load and only when
                // both are set. A failed local read counts as an empty page, so loading still goes
                // on to remote history.
                localMessages = if (isFirstLoad && messageId != null && messageDate != null) {
                    messageRepository.getLocalMessagesSync(qbChatDialog.dialogId, messageDate, limit)
                } else {
                    messageRepository.getLocalMessagesSync(qbChatDialog.dialogId, firstMessageDate, limit, needToUseDate)
                }
            } catch (e: Exception) {
                localMessages = emptyList()
                e.printStackTrace()
            }

            // The page is reversed for display, so lastMessage ends up as the first row shown.
            val lastMessage = localMessages.lastOrNull()

            val messageViewModels = localMessages.asReversed().map { createViewModel(it) }

            // Results are handed to the main looper through handler. The Handler runs posts in
            // order, so FinishLoadingRunnable at the end runs after every message posted above.
            handler.post(PrependMessagesRunnable(this, messageViewModels))

            // Offline, only local results are shown and the finish marker follows.
            if (NetworkConnectivityManager.isConnected()) {

                // With local results, remote pages are fetched until a page ends at or before
                // lastMessage's date, or a page comes back empty. Starting at Date(Long.MAX_VALUE)
                // makes sure at least one page is requested.
                if (localMessages.isNotEmpty() && lastMessage != null) {
                    var dateOfRemoteLastMessage = Date(Long.MAX_VALUE)
                    val remoteMessages = mutableListOf<MessageModel>()

                    // Pages remote history until it reaches the newest locally stored message
                    while (lastMessage.date < dateOfRemoteLastMessage) {
                        var rMessages: List<MessageModel>


                        try {
                            rMessages = messageRepository.getRemoteMessagesSync(qbChatDialog, limit, downloadedFromRemote)
                        } catch (e: Exception) {
                            rMessages = emptyList()
                            e.printStackTrace()
                        }

                        if (rMessages.isEmpty()) {
                            break
                        }

                        // Each page's last message sets the bound. For a local date T, a page
                        // ending at T+5 asks for another page, while one ending at T-2 stops.
                        dateOfRemoteLastMessage =  rMessages[rMessages.size - 1].date
                        remoteMessages.addAll(rMessages)
                        downloadedFromRemote += rMessages.size

                    }

                    // Only remote messages at or after lastMessage's date are saved and merged,
                    // through the runnable that may skip them.
                    remoteMessages.filter { it.date >= lastMessage.date }.forEach { message ->
                        messageRepository.saveMessageSync(message)
                        handler.post(UpsertMessageSkipRunnable(message, this))
                    }
                } else {
                    // With no local results, one remote page is fetched, each message is saved,
                    // and it goes to the list through the prepend runnable.
                    var rMessages: List<MessageModel>

                    try {
                        rMessages = messageRepository.getRemoteMessagesSync(qbChatDialog, limit, downloadedFromRemote)
                    } catch (e: Exception) {
                        rMessages = emptyList()
                        e.printStackTrace()
                    }

                    // Counted like the pages above, so the next page skips these.
                    downloadedFromRemote += rMessages.size
                    rMessages.forEach { message ->
                        messageRepository.saveMessageSync(message)
                        handler.post(UpsertMessagePrependRunnable(message, this))
                    }
                }
            }
            // Posted whatever happened above, whether offline, empty or after failures, so the end
            // of every load is reported.
            handler.post(FinishLoadingRunnable(this))
        }
    }
}
