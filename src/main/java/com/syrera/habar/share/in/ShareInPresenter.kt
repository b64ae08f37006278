/*
 * Drives a share-target screen. It lists local chats and users and lets the user tick targets.
 * When done is pressed, it turns the incoming Intent into text, image, video or document messages
 * for each ticked target. Search text flows through a debounced subject into searchByQuery, which
 * rebuilds the shared items list and pushes it to the view, and the click listeners flip checked
 * flags on those same items. onDoneClicked runs handleIntent, which snapshots items into
 * sendTargets, resolves each ticked entry to a chat dialog (creating one for a user without a
 * private dialog), saves every message locally and schedules its upload. After sending, the view
 * opens the single chosen chat or the chat list.
 */
package com.syrera.habar.share.`in`

import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import com.arellomobile.mvp.InjectViewState
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.syrera.habar.HabarApp
import com.syrera.habar.base.mvp.presenter.BaseGroupieListPresenter
import com.syrera.habar.chat.adapter.DialogsAdapter
import com.syrera.habar.chat.managers.DialogsManager
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.MessageFactory
import com.syrera.habar.database.MessageModel
import com.syrera.habar.database.UserHelper
import com.syrera.habar.database.UserModel
import com.syrera.habar.database.repositories.DialogRepositoryImpl
import com.syrera.habar.database.repositories.MessageRepository
import com.syrera.habar.database.repositories.MessageRepositoryImpl
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.extensions.plusAssign
import com.syrera.habar.services.chatjob.SendMessagesJob
import com.syrera.habar.utils.NetworkConnectivityManager
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.qb.QbDialogUtils
import com.quickblox.chat.QBChatService
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.users.QBUsers
import com.xwray.groupie.Group
import java.io.File
import java.util.concurrent.TimeUnit
import rx.Completable
import rx.Observable
import rx.Single
import rx.Subscription
import rx.functions.Action0
import rx.functions.Action1
import rx.subjects.PublishSubject

@InjectViewState
class ShareInPresenter(val intent: Intent?): BaseGroupieListPresenter<Group, ShareInView>() {
    private val messageRepository: MessageRepository = MessageRepositoryImpl()
    private val dialogRepository: DialogRepositoryImpl = DialogRepositoryImpl()
    /**
     * Read once at construction and written as the sender into every message built here; the !!
     * throws if no chat user is stored in preferences.
     */
    internal val userId = SharedPrefsHelper.getInstance().qbUser!!.id
    /**
     * Receives every query from the search box; init debounces it before any search runs.
     */
    private val searchSubject = PublishSubject.create<String>()
    /**
     * The list currently shown, in display order; searchByQuery replaces its contents, and the
     * click listeners set checked flags on its entries.
     */
    private val items = mutableListOf<Group>()
    /**
     * Snapshot of items taken when sending starts, so a search that finishes mid-send cannot
     * change who receives the messages.
     */
    private var sendTargets: List<Group> = emptyList()
    /**
     * Last list-load subscription, cancelled before each new search so that a slower earlier query
     * cannot overwrite newer results.
     */
    private var searchSubscription: Subscription? = null

    /**
     * Created on first use under external storage, and shared images are copied here before
     * sending; the video and document folders below work the same way.
     */
    private val imageDir: File by lazy {
        val dir = File(android.os.Environment.getExternalStorageDirectory(), "HabarMessenger/media/images")
        if(!dir.exists()) {
            dir.mkdirs()
        }
        dir
    }

    private val videoDir: File by lazy {
        val dir = File(android.os.Environment.getExternalStorageDirectory(), "HabarMessenger/media/video")
        if(!dir.exists()) {
            dir.mkdirs()
        }
        dir
    }

    private val docDir: File by lazy {
        val dir = File(android.os.Environment.getExternalStorageDirectory(), "HabarMessenger/media/documents")
        if(!dir.exists()) {
            dir.mkdirs()
        }
        dir
    }

    init {
        // Example: typing a, ab and abc within 500 ms yields one search, for abc, and the same
        // text emitted twice in a row is dropped by distinctUntilChanged.
        val search: Observable<String> = searchSubject
                .debounce(500L, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()

        val observable = search.applySchedulers()
        observable.subscribe { searchByQuery(it) }
        // Loads the unfiltered list at once, without waiting for the debounce.
        searchByQuery(null)

    }

    private fun handleIntent(intent: Intent): Completable {
        // The snapshot is taken when handleIntent is called, not when the returned Completable is
        // subscribed.
        sendTargets = items.toList()
        // All sending work, including blocking dialog lookups and file copies, runs inside this
        // callable on whatever scheduler the subscriber applies; an action other than the three
        // below completes without sending anything.
        return Completable.fromCallable {
            when (intent?.action) {
                Intent.ACTION_SEND -> {
                    handleSendSingle(intent)
                }
                Intent.ACTION_SEND_MULTIPLE -> {
                    handleSendMultiple(intent)
                }
                Intent.ACTION_VIEW -> {
                    handleSendGps(intent)
                }
            }
        }
    }

    /**
     * The query part of the incoming data URI is appended to the maps link, which is sent as text
     * to every selected target; a geo: URI without one (geo:lat,lng) gives its point as the query.
     */
    private fun handleSendGps(intent: Intent) {
        for(item in sendTargets) {
            getChatDialogBySelected(item)?.let {
                sendText(it.dialogId, "http://maps.google.com/maps?${intent.data.query ?: intent.data.schemeSpecificPart.substringAfter('?', "").takeIf { q -> q.isNotEmpty() } ?: "q=" + intent.data.schemeSpecificPart}")
            }
        }
    }

    private fun handleSendMultiple(intent: Intent) {
        val uriList = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        val type = intent.type
        // Every stream URI goes to every ticked target: 3 files and 2 targets produce 6 messages.
        handleSend(type, uriList)
    }

    private fun handleSendSingle(intent: Intent) {
        val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        val type = intent.type
        // Wrapped in a one-element list so that single and multiple shares take the same path
        // through handleSend.
        handleSend(type, listOf(uri))
    }

    /**
     * The MIME type of the whole share picks the branch for every URI, so a multiple share is
     * handled by its overall type.
     */
    private fun handleSend(type: String, uriList: List<Uri>) {
        uriList.forEach { uri ->
            if (type.startsWith("image/")) {
                // The source is read fully into memory and copied into the image folder; the
                // messages point to this copy, not to the source URI.
                val fullFileName = getFileName(uri)
                var file = createFile(imageDir, fullFileName)
                HabarApp.getInstance().contentResolver.openInputStream(uri).use {
                    file.writeBytes(it.readBytes())
                }

                // One copy on disk is shared by the messages of all targets.
                for (item in sendTargets) {
                    getChatDialogBySelected(item)?.let {
                        sendImage(it.dialogId, file)
                    }
                }
            } else if (type.startsWith("video/")) {
                val fullFileName = getFileName(uri)
                var file = createFile(videoDir, fullFileName)
                HabarApp.getInstance().contentResolver.openInputStream(uri).use {
                    file.writeBytes(it.readBytes())
                }

                for (item in sendTargets) {
                    getChatDialogBySelected(item)?.let {
                        sendVideo(it.dialogId, file)
                    }
                }
            } else if(type.startsWith("text/")) {
                // This branch ignores the URI and reads EXTRA_TEXT from the presenter's intent; a
                // single share gives a one-entry list, so each target gets the text once.
                intent?.getStringExtra(Intent.EXTRA_TEXT)?.let { text ->
                    for (item in sendTargets) {
                        getChatDialogBySelected(item)?.let { chatDialog ->
                            sendText(chatDialog.dialogId, text)
                        }
                    }
                }
            } else {
                // Any MIME type not matched above is sent as a document.
                val fullFileName = getFileName(uri)
                var file = createFile(docDir, fullFileName)
                HabarApp.getInstance().contentResolver.openInputStream(uri).use {
                    file.writeBytes(it.readBytes())
                }

                for (item in sendTargets) {
                    getChatDialogBySelected(item)?.let {
                        sendDocument(it.dialogId, file)
                    }
                }
            }
        }
    }

    private fun sendImage(dialogId: String, file: File) {
        // The 160 by 160 thumbnail comes first because the image message is built from both the
        // full file and the thumbnail; the saved message, not the built one, is then handed on.
        // Failures are only printed, so one failing target does not stop the others.
        messageRepository.createBitmapFromImage(file, 160, 160)
                .flatMap { thumbFile ->
                    return@flatMap Single.fromCallable {
                        MessageFactory.createImageMessage(dialogId, userId, file, thumbFile, "")
                    }
                }
                .flatMap { messageRepository.saveMessage(it) }
                .subscribe({
                    tryToSendMessage(dialogId, it)
                }, { it.printStackTrace() })
    }

    private fun sendVideo(dialogId: String, file: File) {
        // Same chain as sendImage, with the thumbnail taken from the video.
        messageRepository.createBitmapFromVideo(file)
                .flatMap { thumbFile ->
                    return@flatMap Single.fromCallable {
                        MessageFactory.createVideoMessage(dialogId, userId, file, thumbFile)
                    }
                }
                .flatMap { messageRepository.saveMessage(it) }
                .subscribe({
                    tryToSendMessage(dialogId, it)
                }, { it.printStackTrace() })
    }

    private fun sendDocument(dialogId: String, file: File) {
        // Document info derived from the file takes the place of a thumbnail in the message.
        messageRepository.createDocumentInfo(file)
                .flatMap { documentInfo ->
                    return@flatMap Single.fromCallable {
                        MessageFactory.createDocumentMessage(dialogId, userId, file, documentInfo)
                    }
                }
                .flatMap { messageRepository.saveMessage(it) }
                .subscribe({
                    tryToSendMessage(dialogId, it)
                }, { it.printStackTrace() })
    }

    private fun sendText(dialogId: String, text: String) {
        // Text needs no file work, so the message is saved straight away.
        val message = MessageFactory.createTextMessage(dialogId, userId, text)
        messageRepository.saveMessage(message)
                .subscribe({
                    tryToSendMessage(dialogId, it)
                }, { it.printStackTrace() })
    }

    private fun tryToSendMessage(dialogId: String, message: MessageModel) {
        // Runs for every saved message, online or not: the analytics event is logged, then the
        // dialog's last-message info is updated from this message.
        AnalyticsService.asyncLogSentMessageEvent(message)
        dialogRepository.updateLastMessageInfo(dialogId, message)

        // Offline, no job is scheduled here and the message stays in local storage. Online, the
        // job receives only the message id and starts at once.
        if (NetworkConnectivityManager.isConnected()) {
            val bundle = PersistableBundleCompat()
            bundle.putString(SendMessagesJob.ARG_MESSAGE_ID, message.id)

            JobRequest.Builder(SendMessagesJob.TAG)
                    .addExtras(bundle)
                    .startNow()
                    .build()
                    .schedule()
        }
    }

    // Picks a free name in parent by appending a "(n)" counter
    private fun createFile(parent: File, fileName: String): File {
        // File(fileName).name keeps only the last path component, so a name like a/b.jpg becomes
        // b.jpg.
        var file = File(parent, File(fileName).name)
        // Matches a counter in parentheses with optional digits, such as (3) or ().
        var repeat = Regex("\\(\\d*\\)")
        var i = 1
        // Example: photo.jpg exists, so photo(1).jpg is tried; if that also exists, its (1) is
        // stripped and photo(2).jpg is tried. A parenthesised number already in the original name
        // is stripped the same way.
        while(file.exists()) {
            var fileNameWithoutExt = file.nameWithoutExtension
            if(repeat.containsMatchIn(fileNameWithoutExt)) {
                fileNameWithoutExt = repeat.replace(fileNameWithoutExt, "")
            }
            file = File(parent,fileNameWithoutExt + "(${i++})." + file.extension)
        }
        // Requires the result to sit directly inside parent. A name of .. survives the step above,
        // and File(parent, "..") resolves above parent, so it throws here.
        if (file.canonicalFile.parentFile != parent.canonicalFile) {
            throw IllegalArgumentException("Invalid file name: $fileName")
        }
        return file
    }

    private fun getFileName(uri: Uri): String {
        // The MIME type comes from the content resolver, not from the share intent.
        val type = context.contentResolver.getType(uri);
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        if(extension != null) {
            // Example: a URI ending in media/42 with type image/jpeg has no URL extension, so
            // 42.jpg is returned; a URI ending in report.pdf keeps its segment as it is.
            val fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
            val fileName = if(fileExtension.isNullOrEmpty()) {
                uri.lastPathSegment + "." + extension
            } else {
                uri.lastPathSegment
            }
            if(fileName != null) {
                return fileName
            }
        }
        // With an unknown MIME type, the last path segment is used unchanged.
        return uri.lastPathSegment
    }

    /**
     * Resolves one list entry to the dialog that messages are sent to; unchecked entries and other
     * group types, such as headers, give null. The network and database calls here block, and in
     * this class it is called only from the sending path.
     */
    private fun getChatDialogBySelected(it: Group): QBChatDialog? {
        if (it is ShareInUserItem) {
            if (it.checked) {
                val user = it.item
                var dialog: QBChatDialog? = null
                // A known private dialog comes from the in-memory dialog map, or from the server
                // when absent, and is written back into the map under its chat id either way.
                if (ChatHelper.hasPrivateDialogWithUser(user.id)) {
                    val localPrivateDialog = ChatHelper.getPrivateDialogWithUser(user.id)
                    localPrivateDialog?.let {
                        dialog = ChatHelper.getQbChatDialogs()[it.chatId]
                        if (dialog == null) {
                            dialog = QBRestChatService.getChatDialogById(it.chatId).perform()
                        }
                        ChatHelper.getQbChatDialogs().put(it.chatId, dialog!!)
                    }
                } else {
                    // With no private dialog yet, the user is fetched, a dialog is created on the
                    // server, and the other side is told through a system message.
                    var newDialog: QBChatDialog = QbDialogUtils.createDialog(listOf(QBUsers.getUser(user.id).perform()))
                    var qbCreatedDialog = QBRestChatService.createChatDialog(newDialog).perform()
                    // Stored before anything is sent to it: sending updates the stored chat's last message.
                    ChatHelper.saveDialog(qbCreatedDialog).toBlocking().first()

                    DialogsManager.getInstance().sendSystemMessageAboutCreatingDialog(QBChatService.getInstance().systemMessagesManager, qbCreatedDialog)
                    dialog = qbCreatedDialog
                }
                return dialog
            }
        }
        if (it is ShareInChatItem) {
            if (it.checked) {
                val chatModel = it.item.dialogModel
                // Chat entries are looked up locally by chat id, blocking until the first result.
                return ChatHelper.getDialogById(chatModel.chatId).toBlocking().first()
            }
        }
        return null
    }

    /**
     * Resolves an entry the same way as getChatDialogBySelected but returns the local chat model
     * used to open a chat screen; here a new dialog is saved without waiting, and the model is
     * built from the server's reply.
     */
    private fun getChatModelBySelected(it: Group): ChatModel? {
        if (it is ShareInUserItem) {
            if (it.checked) {
                val user = it.item
                var dialog: QBChatDialog? = null
                var chatModel: ChatModel? = null
                if (ChatHelper.hasPrivateDialogWithUser(user.id)) {
                    val localPrivateDialog = ChatHelper.getPrivateDialogWithUser(user.id)
                    localPrivateDialog?.let {
                        dialog = ChatHelper.getQbChatDialogs()[it.chatId]
                        if (dialog == null) {
                            dialog = QBRestChatService.getChatDialogById(it.chatId).perform()
                        }
                        ChatHelper.getQbChatDialogs().put(it.chatId, dialog!!)
                        chatModel = ChatHelper.toChatModel(dialog!!)
                    }
                } else {
                    var newDialog: QBChatDialog = QbDialogUtils.createDialog(listOf(QBUsers.getUser(user.id).perform()))
                    var qbCreatedDialog = QBRestChatService.createChatDialog(newDialog).perform()
                    ChatHelper.saveDialog(qbCreatedDialog).toSingle()
                            .applySchedulers()
                            .subscribe({ },
                                    { it.printStackTrace() })

                    DialogsManager.getInstance().sendSystemMessageAboutCreatingDialog(QBChatService.getInstance().systemMessagesManager, qbCreatedDialog)
                    chatModel = ChatHelper.toChatModel(qbCreatedDialog)
                }
                return chatModel
            }
        }
        if (it is ShareInChatItem) {
            if (it.checked) {
                return it.item.dialogModel
            }
        }
        return null
    }

    /**
     * Text changes and submits feed the same subject, so a submit right after typing the same text
     * is dropped as a duplicate.
     */
    fun onQueryTextChange(query: String?) {
        searchSubject.onNext(query)
    }

    fun onQueryTextSubmit(query: String) {
        searchSubject.onNext(query)
    }

    private fun searchByQuery(query: String?) {
        // Cancels only the previous load, since each earlier one was cancelled the same way.
        searchSubscription?.unsubscribe()
        // A null or empty query loads every user and chat; otherwise both are searched by the
        // query. Both branches build the list the same way.
        if(query.isNullOrEmpty()) {
            viewState.setLoadingVisible(true)
            subscriptions += Single.zip(
                    Single.fromCallable {
                        UserHelper.getUsers()
                    },
                    Single.fromCallable {
                        ChatHelper.getChats()
                    },
                    { users, chats ->
                        return@zip Pair(users, chats)
                    }
            )
                    .map {
                        val users = it.first
                        val chats = it.second

                        // The order is chat header, chats, user header, users, with each header
                        // present only when its section has entries; for example, 2 chats and no
                        // users give chat header, chat, chat. Every item starts unchecked, so a
                        // new search clears earlier ticks.
                        return@map listOf<Group>() +
                                (if(chats.isNotEmpty()) listOf(ShareInChatHeaderItem()) else emptyList<Group>()) +
                                (chats.map { chat ->
                                    return@map ShareInChatItem(
                                            DialogsAdapter.ChatViewModel(chat),
                                            this::onChatClickListener,
                                            false,
                                            SharedPrefsHelper.getInstance().qbUser!!.id)
                                }) +
                                (if(users.isNotEmpty()) listOf(ShareInUserHeaderItem()) else emptyList<Group>()) +
                                (users.map { user ->
                                    ShareInUserItem(user, false, this::onUserClickListener)
                                })
                    }
                    .applySchedulers()
                    .subscribe({ list ->
                        items.clear()
                        // The list is refilled in place because handleIntent and the click
                        // listeners read this same list.
                        items.addAll(list)
                        viewState.showData(items)
                        viewState.setLoadingVisible(false)
                    }, {
                        // Errors go to the view, and items keep their previous contents.
                        viewState.dispatchException(it)
                    }).also { searchSubscription = it }
        } else {
            viewState.setLoadingVisible(true)
            subscriptions += Single.zip(
                    Single.fromCallable {
                        UserHelper.search(query!!)
                    },
                    Single.fromCallable {
                        ChatHelper.search(query!!)
                    },
                    { users, chats ->
                        return@zip Pair(users, chats)
                    }
            )
                    .map {
                        val users = it.first
                        val chats = it.second

                        return@map listOf<Group>() +
                                (if(chats.isNotEmpty()) listOf(ShareInChatHeaderItem()) else emptyList<Group>()) +
                                (chats.map { chat ->
                                    return@map ShareInChatItem(
                                            DialogsAdapter.ChatViewModel(chat),
                                            this::onChatClickListener,
                                            false,
                                            SharedPrefsHelper.getInstance().qbUser!!.id)
                                }) +
                                (if(users.isNotEmpty()) listOf(ShareInUserHeaderItem()) else emptyList<Group>()) +
                                (users.map { user ->
                                    ShareInUserItem(user, false, this::onUserClickListener)
                                })
                    }
                    .applySchedulers()
                    .subscribe({ list ->
                        items.clear()
                        items.addAll(list)
                        viewState.showData(items)
                        viewState.setLoadingVisible(false)
                    }, {
                        viewState.dispatchException(it)
                    }).also { searchSubscription = it }
        }
    }

    /**
     * Flips the tick on the clicked item and on its equal entry in items, then redraws the row;
     * sending later reads checked from items.
     */
    internal fun onUserClickListener(item: ShareInUserItem) {
        val checked = !item.checked
        items.firstOrNull{it == item}?.let {
            (it as ShareInUserItem).checked = checked
        }
        item.checked = checked
        item.notifyChanged()
    }

    /**
     * Chat rows toggle the same way as user rows.
     */
    internal fun onChatClickListener(item: ShareInChatItem) {
        val checked = !item.checked
        items.firstOrNull{it == item}?.let {
            (it as ShareInChatItem).checked = checked
        }
        item.checked = checked
        item.notifyChanged()
    }

    fun onDoneClicked() {
        // Without a share intent, nothing happens.
        intent?.let {
            handleIntent(it).applySchedulers()
                    .subscribe(Action0 {
                        // Runs once every message has been saved and its upload requested; the
                        // uploads themselves continue in scheduled jobs.
                        viewState.hideLoadingDialog()
                        // Counts the ticked targets in the snapshot; the type checks exclude
                        // headers.
                        val checked = sendTargets.filter { it is ShareInUserItem && it.checked || it is ShareInChatItem && it.checked }
                        // Exactly one target, for example one ticked user, opens that chat; zero,
                        // two or more go to the chat list.
                        if(checked.size == 1 && checked.firstOrNull() != null) {
                            getChatModelBySelected(checked.first())?.let { chat ->
                                viewState.showChat(chat)
                            }
                        } else {
                            viewState.showChatList()
                        }
                    }, Action1<Throwable> {
                        // A failure anywhere in sending ends the Completable, so later targets and
                        // URIs are skipped, and the error is shown by the view.
                        viewState.dispatchException(it)
                    })
        }
    }
}
