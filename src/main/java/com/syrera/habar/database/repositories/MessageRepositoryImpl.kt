/*
 * Keeps chat messages in a local store and syncs them with the QuickBlox chat service through a
 * remote store. Reads come from local storage, while updateMessages pulls a page from the server
 * and saves each converted message locally. Sending runs in a fixed order: convert the model, send
 * it in its dialog, mark it SENDED, notify ChatContentInfo and save it again. After an attachment
 * upload, the change*Message methods rebuild the message's attachment and systemInfo from the
 * uploaded files. Dialogs are looked up through the shared ChatHelper.qbChatDialogs cache, and a
 * REST request fills in any that are missing.
 */
package com.syrera.habar.database.repositories

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.media.ThumbnailUtils
import android.os.ParcelFileDescriptor
import android.util.Log

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.syrera.habar.base.models.ChatMessageType
import com.syrera.habar.base.models.ChatMessageTypeDeserializer
import com.syrera.habar.base.models.DocumentAttachment
import com.syrera.habar.base.models.ImageAttachment
import com.syrera.habar.base.models.LocationMessage
import com.syrera.habar.base.models.MessageStatus
import com.syrera.habar.base.models.SoundAttachment
import com.syrera.habar.base.models.VideoAttachment
import com.syrera.habar.database.AttachmentModel
import com.syrera.habar.database.AttachmentModelEntity
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.MessageModel
import com.syrera.habar.database.MessageModelEntity
import com.syrera.habar.database.converters.MessageConverter
import com.syrera.habar.services.chatjob.ChatContentInfo
import com.syrera.habar.utils.BitmapUtils
import com.syrera.habar.utils.extensions.toFile
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.content.model.QBFile

import java.io.File
import java.util.Date

import rx.Observable
import rx.Single

class MessageRepositoryImpl : MessageRepository {

    val localStorage: LocalMessageStorage = LocalMessageStorage()
    val remoteStorage: RemoteMessageStorage = RemoteMessageStorage()

    val smallBitmapSize = 160
    val fullBitmapSize = 2048

    /**
     * Emits the chat's local messages as consecutive slices of at most partSize items, then
     * completes. If there are fewer messages than partSize, the whole list goes out in one
     * emission, and an empty list also goes out as a single emission. Any failure while reading
     * goes to onError.
     */
    override fun getAllMessagesPartially(chatId: String, partSize: Int): Observable<List<MessageModel>> {
        return Observable.create { subscriber ->
            try {
                val listResponse = localStorage.getAll(chatId)

                val size = listResponse.size
                if (size < partSize) {
                    subscriber.onNext(listResponse);
                } else {
                    // Builds [start, end) ranges that together cover the whole list. With 25
                    // messages and partSize 10 this gives (0,10), (10,20) and (20,25), where the
                    // last end is clamped to size. With exactly 10 messages it gives one range,
                    // (0,10).
                    val positions = mutableListOf<Pair<Int, Int>>()
                    var start = 0
                    var end = partSize
                    while (start < size) {
                        if (end > size)
                            end = size
                        positions.add(Pair(start, end))
                        start = end
                        end += partSize
                    }

                    // Each subList is a view backed by listResponse, not a separate copy.
                    positions.forEach { (first, second) ->
                        subscriber.onNext(listResponse.subList(first, second))
                    }
                }
                subscriber.onCompleted();
            } catch (e: Exception) {
                subscriber.onError(e);
            }
        }
    }

    override fun getMessage(id: String): Observable<MessageModel> =
            localStorage.getById(id).toObservable()

    override fun getAllPendingMessages(): Single<List<MessageModel>> =
            localStorage.getAllPendingMessages()

    override fun getMessages(chatId: String, date: Date, limit: Int): Single<List<MessageModel>> =
            localStorage.get(chatId, date, limit)

    /**
     * Fetches up to limit messages for the dialog from the server, flattens the converted list and
     * saves each model locally. Each value it emits is the result of a local save, so subscribers
     * only see messages that have been stored.
     */
    override fun updateMessages(dialog: QBChatDialog, date: Date, limit: Int): Observable<MessageModel> {
        return remoteStorage.getMessages(dialog, limit, date)
                .toObservable()
                .map { MessageConverter.fromQbChatMessageToMessageModel(it) }
                .flatMap { Observable.from(it) }
                .flatMap { messageModel ->
                    Observable.fromCallable {
                        localStorage.save(messageModel)
                    }
                }
    }

    // Sync operation
    override fun getLocalMessageSync(id: String): MessageModel = localStorage.getByIdSync(id)

    override fun getLocalMessagesSync(chatId: String, date: Date, limit: Int, useDate: Boolean): List<MessageModel> =
            localStorage.getSync(chatId, date, limit, useDate)

    override fun getLocalMessagesSync(chatId: String, date: Date, limit: Int): List<MessageModel> =
            localStorage.getSyncByDate(chatId, date, limit)

    /**
     * Blocking call that pages through the server history with limit and skip, and stores nothing
     * locally.
     */
    override fun getRemoteMessagesSync(dialog: QBChatDialog, limit: Int, skip: Int): List<MessageModel> {
        return MessageConverter.fromQbChatMessageToMessageModel(remoteStorage.getMessagesSync(dialog, limit, skip))
    }

    override fun getAllPendingMessagesSync(): List<MessageModel> = localStorage.getAllPendingMessagesSync()

    /**
     * Saves locally and discards the value that save returns.
     */
    override fun saveMessageSync(message: MessageModel) {
        localStorage.save(message)
    }


    /**
     * The send happens only when the Single is subscribed. It returns the same model unchanged, so
     * marking it as sent is left to the caller's later steps.
     */
    fun sendMessage(message: MessageModel, dialog: QBChatDialog): Single<MessageModel> = Single.fromCallable {
        val qbChatMessage = MessageConverter.fromMessageModelToQbChatMessage(message)
        remoteStorage.sendMessage(dialog, qbChatMessage)
        return@fromCallable message
    }

    /**
     * Loads the message locally, sends it in the dialog found from its chatId, then marks it
     * SENDED and saves it.
     */
    fun sendMessage(messageId: String): Observable<MessageModel> {
        Log.d("#SendMessage", "HERE")
        return getMessage(messageId)
                .flatMap { sendMessage(it) }
                .flatMap { markMessageAsSendedAndSaveIt(it) }
    }

    override fun saveMessage(message: MessageModel): Single<MessageModel> = Single.fromCallable {
        return@fromCallable localStorage.save(message)
    }

    fun saveAttach(attach: AttachmentModel): Single<AttachmentModel> = Single.fromCallable {
        return@fromCallable localStorage.saveAttach(attach)
    }

    /**
     * Sends every pending message independently through flatMap, so results can arrive in any
     * order. Under RxJava semantics, an error from any single send ends the whole stream.
     */
    fun sendAllPendingMessages(): Observable<MessageModel> {
        return getAllPendingMessages()
                .toObservable()
                .flatMap { Observable.from(it) }
                .flatMap { sendMessage(it) }
                .flatMap { markMessageAsSendedAndSaveIt(it) }
    }

    /**
     * Decodes the full image, scales and center-crops it to width by height, corrects its
     * orientation from the source file and writes the result to a new file.
     */
    override fun createBitmapFromImage(file: File, width: Int, height: Int): Single<File> {
        return Single.fromCallable {
            val pathFile = file.path
            val bit = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(pathFile), width, height)
            BitmapUtils.modifyOrientation(bit, pathFile).toFile()
        }
    }

    override fun createBitmapFromVideo(file: File): Single<File> =
            Single.fromCallable {
                val image = ThumbnailUtils.createVideoThumbnail(file.path, 1);
                // If no video frame can be extracted, the original video file is returned in place
                // of a thumbnail.
                return@fromCallable image?.toFile() ?: file
            }


    /**
     * For PDF files this returns the page count together with an image of the top third of page
     * one. Any other extension takes the null branch. The check is case-sensitive, so a file
     * ending in ".PDF" is not rendered.
     */
    override fun createDocumentInfo(file: File): Single<DocumentInfo> {
        return Single.fromCallable {
            val extension = file.extension

            if (extension == "pdf") {
                val mFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
                var mPdfRenderer: PdfRenderer? = null
                var mCurrentPage: PdfRenderer.Page? = null
                try {
                // If the renderer or openPage(0) throws, for example on a PDF with no pages, the
                // finally block still closes whatever was opened before the error reaches the
                // Single.
                mPdfRenderer = PdfRenderer(mFileDescriptor)

                val count = mPdfRenderer.pageCount
                mCurrentPage = mPdfRenderer.openPage(0)
                val bitmap = Bitmap.createBitmap(mCurrentPage.width, mCurrentPage.height, Bitmap.Config.ARGB_8888)
                // The page renders onto an ARGB bitmap that starts out transparent, so it is
                // filled white first to give an opaque background.
                bitmap.eraseColor(Color.WHITE)
                mCurrentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)

                // Integer division crops the page to its top third; a 612x792 page gives a 612x264
                // preview.
                var bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height / 3)
                val resultFile = bitmap2?.toFile() ?: file
                DocumentInfo(count, resultFile)
                } finally {
                    // Closes in reverse order of opening: the page first, then the renderer, then
                    // the file descriptor.
                    mCurrentPage?.close()
                    mPdfRenderer?.close()
                    mFileDescriptor.close()
                }
            } else {
                null
            }
        }
    }

    fun createLocationBitmap(url: String, localPath: String): Single<File> = remoteStorage.downloadFile(url, localPath)

    /**
     * Deletes on the server first and then locally, using only the ids the server step returns. If
     * the remote call fails, nothing is removed locally.
     */
    override fun deleteMessages(messages: List<MessageModel>): Single<List<String>> {
        val ids = mutableListOf<String>()
        ids.addAll(messages.map { it.id })
        return remoteStorage.deleteMessages(ids, forceDelete = false)
                .flatMap { localStorage.deleteMessages(it) }
    }

    override fun deleteMessagesByIds(messageIds: List<String>): Single<List<String>> {
        return remoteStorage.deleteMessages(messageIds, forceDelete = false)
                .flatMap { localStorage.deleteMessages(it) }
    }

    /**
     * Precondition: the message is a MessageModelEntity with at least one attachment and a
     * systemInfo that parses to an ImageAttachment. Otherwise first() or one of the casts throws.
     * It changes the message in place and returns the same instance. The first attachment becomes
     * a single SENDED attachment built from the full-size upload, and systemInfo gets the
     * thumbnail URL while keeping the old text and size.
     */
    fun changeImageMessage(message: MessageModel, thumbFile: QBFile, fullSizeFile: QBFile): MessageModel {
        val oldAttachmentModel = message.attachmentModels.first()
        val newAttach = createNewAttachmentModel(oldAttachmentModel, fullSizeFile).apply {
            status = MessageStatus.SENDED.code
        }

        val imageAttach = jsonToChatMessageType(message.systemInfo) as ImageAttachment
        (message as MessageModelEntity).apply {
            systemInfo = Gson().toJson(ImageAttachment(thumbFile.publicUrl, imageAttach.text, imageAttach.size))
            // Rebuilds the message text as the system-info key followed by the new JSON, so the
            // text and systemInfo hold the same data.
            text = "%KEY_MESSAGE_SYSTEM_INFO%=" + systemInfo
            attachmentModels.clear()
            attachmentModels.add(newAttach)
        }
        return message
    }

    /**
     * Same contract as changeImageMessage. Here systemInfo stores both the thumbnail URL and the
     * full-size video URL, and keeps the size parsed from the old JSON.
     */
    fun changeVideoMessage(message: MessageModel, thumbFile: QBFile, fullSizeFile: QBFile): MessageModel {
        val oldAttachmentModel = message.attachmentModels.first()
        val newAttach = createNewAttachmentModel(oldAttachmentModel, fullSizeFile).apply {
            status = MessageStatus.SENDED.code
        }

        val videoAttach = jsonToChatMessageType(message.systemInfo) as VideoAttachment
        (message as MessageModelEntity).apply {
            systemInfo = Gson().toJson(VideoAttachment(
                    thumbFile.publicUrl,
                    fullSizeFile.publicUrl, videoAttach.size))
            text = "%KEY_MESSAGE_SYSTEM_INFO%=" + systemInfo
            attachmentModels.clear()
            attachmentModels.add(newAttach)
        }
        return message
    }

    /**
     * Same contract as changeImageMessage for sound messages. The new attachment points at
     * soundFile, and systemInfo keeps the duration, histogram, URL and size parsed from the old
     * JSON.
     */
    fun changeAudioMessage(message: MessageModel, soundFile: QBFile): MessageModel {
        val oldAttachmentModel = message.attachmentModels.first()
        val newAttach = createNewAttachmentModel(oldAttachmentModel, soundFile).apply {
            status = MessageStatus.SENDED.code
        }

        val audioAttach = jsonToChatMessageType(message.systemInfo) as SoundAttachment
        (message as MessageModelEntity).apply {
            systemInfo = Gson().toJson(SoundAttachment(
                    audioAttach.duration,
                    audioAttach.histogram,
                    audioAttach.url, audioAttach.size))
            text = "%KEY_MESSAGE_SYSTEM_INFO%=" + systemInfo
            attachmentModels.clear()
            attachmentModels.add(newAttach)
        }
        return message
    }

    /**
     * Same contract as changeImageMessage, except that only systemInfo and the attachment change.
     * The message text is left as it was. The coordinates and signature are copied over, and url
     * becomes the thumbnail's public URL.
     */
    fun changeLocationMessage(message: MessageModel, thumbFile: QBFile, fullSizeFile: QBFile): MessageModel {
        val oldAttachmentModel = message.attachmentModels.first()
        val newAttach = createNewAttachmentModel(oldAttachmentModel, fullSizeFile).apply {
            status = MessageStatus.SENDED.code
        }

        val locAttach = jsonToChatMessageType(message.systemInfo) as LocationMessage
        val model = message as MessageModelEntity
        model.systemInfo = Gson().toJson(LocationMessage(
                latitude = locAttach.latitude,
                longitude = locAttach.longitude,
                signature = locAttach.signature,
                url = thumbFile.publicUrl))
        model.attachmentModels.clear()
        model.attachmentModels.add(newAttach)
        return message
    }

    /**
     * Same contract as changeImageMessage. thumbFile may be null for a document without a preview,
     * and then the stored thumbnail URL is null.
     */
    fun changeDocumentMessage(message: MessageModel, thumbFile: QBFile?, fullSizeFile: QBFile): MessageModel {
        val oldAttachmentModel = message.attachmentModels.first()
        val newAttach = createNewAttachmentModel(oldAttachmentModel, fullSizeFile).apply {
            status = MessageStatus.SENDED.code
        }

        val documentAttach = jsonToChatMessageType(message.systemInfo) as DocumentAttachment
        (message as MessageModelEntity).apply {
            systemInfo = Gson().toJson(DocumentAttachment(
                    thumbFile?.publicUrl ?: null,
                    documentAttach.fileName,
                    documentAttach.size, documentAttach.countPages))
            text = "%KEY_MESSAGE_SYSTEM_INFO%=" + systemInfo
            attachmentModels.clear()
            attachmentModels.add(newAttach)
        }
        return message
    }

    // Parses a message's system info; returns null and logs when the JSON can't be read
    private fun jsonToChatMessageType(systemInfo: String): ChatMessageType? {
        return try {
            // A new Gson is built on every call. It reads only fields marked @Expose and sends
            // ChatMessageType through ChatMessageTypeDeserializer.
            GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .registerTypeAdapter(ChatMessageType::class.java, ChatMessageTypeDeserializer())
                    .create()
                    .fromJson(systemInfo, ChatMessageType::class.java)
        } catch (e: Throwable) {
            Log.e("json -> toObject", systemInfo, e)
            null
        }
    }

    /**
     * getDialog runs when flatMap calls this, not on subscription. On a cache miss that can mean a
     * blocking network request on the current thread, and a null chatId throws right there.
     */
    private fun sendMessage(message: MessageModel): Observable<MessageModel> {
        return sendMessage(message, getDialog(message.chatId)).toObservable()
    }

    /**
     * Remote fields (id, url, tags) come from the uploaded file, while type, name and the local
     * paths and uri are copied from the old attachment so local files stay linked. Status is not
     * copied, so every caller sets it.
     */
    private fun createNewAttachmentModel(oldAttach: AttachmentModel, fullSizeFile: QBFile): AttachmentModel {
        return AttachmentModelEntity().apply {
            id = fullSizeFile.id.toInt().toString()
            type = oldAttach.type
            url = fullSizeFile.publicUrl
            name = oldAttach.name
            tags = fullSizeFile.tags
            localPath = oldAttach.localPath
            uri = oldAttach.uri
            localPreviewPath = oldAttach.localPreviewPath
        }
    }

    private fun markAttachmentAsSendedAndSaveIt(message: MessageModel): Observable<MessageModel> {
        (message as MessageModelEntity)
                .attachmentModels
                .firstOrNull()
                ?.let { it.status = MessageStatus.SENDED.code }

        (message)
                .apply { ChatContentInfo.notifyListener(message) }

        return saveMessage(message).toObservable()
    }

    /**
     * Listeners are told about the SENDED status before the save below has finished.
     */
    private fun markMessageAsSendedAndSaveIt(message: MessageModel): Observable<MessageModel> {
        (message as MessageModelEntity).status = MessageStatus.SENDED.code

        message.apply { ChatContentInfo.notifyListener(this) }

        return saveMessage(message).toObservable()
    }

    /**
     * Looks in the shared cache first and falls back to a blocking REST fetch. The result is
     * written back to the cache on every call, even on a cache hit.
     */
    private fun getDialog(dialogId: String? = null): QBChatDialog {
        if (dialogId == null) {
            throw IllegalArgumentException("Cannot get dialog by dialogId = $dialogId")
        }

        val dialog: QBChatDialog = ChatHelper.qbChatDialogs[dialogId]
                ?: QBRestChatService.getChatDialogById(dialogId).perform()

        ChatHelper.qbChatDialogs.put(dialogId, dialog)

        return dialog
    }
}
