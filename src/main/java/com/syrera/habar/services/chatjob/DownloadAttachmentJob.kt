/*
 * Downloads one chat attachment from a URL into external storage and tracks it as a job. The URL
 * from the job extras is the key into ChatContentInfo. The job registers itself in
 * downloadingJobs, reads its message from downloadingMessages, and posts progress on the main
 * thread to the listener in downloadingItemsForUpdate. The attachment is saved as RECEIVING before
 * the request and as RECEIVED or PENDING afterwards, and the download listener is notified each
 * time. An exception marks the message ERROR instead, and the URL's entries are removed from all
 * three maps when the run ends.
 */
package com.syrera.habar.services.chatjob

import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap

import com.evernote.android.job.Job
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.syrera.habar.base.models.MessageStatus
import com.syrera.habar.database.AttachmentModel
import com.syrera.habar.database.MessageModel
import com.syrera.habar.database.MessageModelEntity
import com.syrera.habar.database.repositories.MessageRepositoryImpl
import com.syrera.habar.utils.FileUtils
import com.quickblox.auth.session.QBSessionManager

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class DownloadAttachmentJob : Job() {
    companion object {
        val TAG: String = "DownloadAttachmentJob"
        val ARG_DOWNLOAD_URL: String = "ARG_DOWNLOAD_URL"
        val ARG_FILE_NAME: String = "ARG_FILE_NAME"
        val ARG_DIR: String = "ARG_DIR"
    }

    val messageRepository: MessageRepositoryImpl = MessageRepositoryImpl()
    /**
     * Read after each chunk is written; once it is true, the loop stops and the partial file is
     * deleted.
     */
    var canceled: Boolean = false
    /**
     * The last percentage posted to the UI, kept between chunks so that updates can be throttled.
     */
    private var progress: Int = 0

    override fun onRunJob(params: Params): Result {
        val bundle: PersistableBundleCompat = params.extras
        // Missing extras default to empty strings; an empty URL makes URL() throw, so the run ends
        // in the catch block.
        val url = bundle.getString(ARG_DOWNLOAD_URL, "")
        var fileName = bundle.getString(ARG_FILE_NAME, "")
        val folder = bundle.getString(ARG_DIR, "")
        val uiHandler = Handler(Looper.getMainLooper())
        ChatContentInfo.downloadingJobs[url] = this
        var outputStream: FileOutputStream? = null
        var inputStream: InputStream? = null
        var qbFile: File? = null
        var connection: HttpURLConnection? = null
        var isCanceled = false
        var token: String? = null


        // The message must be in downloadingMessages under this URL before the job runs; otherwise
        // the file is still downloaded but no status is saved or announced. Only the message's
        // first attachment is updated.
        val messageModelEntity = (ChatContentInfo.downloadingMessages[url] as? MessageModelEntity)
        val model: AttachmentModel? = messageModelEntity?.attachmentModels?.firstOrNull()
        try {
            // The token is read only when a QuickBlox session exists; otherwise it stays null when
            // it is set as the header.
            val sessionParameters = QBSessionManager.getInstance().sessionParameters
            if (sessionParameters != null) {
                token = QBSessionManager.getInstance().token
            }

            model?.status = MessageStatus.RECEIVING.code
            model?.run { messageRepository.saveAttach(this).subscribe() }
            messageModelEntity?.let { ChatContentInfo.notifyListener(it as MessageModel) }

            val reqUrl = URL(url)
            connection = reqUrl.openConnection() as HttpURLConnection
            connection.setRequestProperty("QuickBlox-REST-API-Version", "0.1.0")
            connection.setRequestProperty("QB-Token", token)
            connection.connect()
            // Reading the response code waits for the server's reply, so the headers read below
            // are available.
            connection.responseCode
            // When the name does not end in a known extension, one is appended from Content-Type. For
            // example, "photo" with image/jpeg becomes "photo.jpg".
            if (!MimeTypeMap.getSingleton().hasExtension(fileName.substringAfterLast('.', ""))) {
                val contentType: String? = connection.headerFields["Content-Type"]?.firstOrNull()
                val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType)
                if (!extension.isNullOrEmpty()) {
                    fileName += ".$extension"
                }
            }
            val size = connection.contentLength
            inputStream = connection.inputStream
            // Replaces the argument with the directory name FileUtils gives for it, which is then
            // resolved under external storage.
            val folder = FileUtils.getMediaDirByType(folder)
            val dir = File(Environment.getExternalStorageDirectory(), folder)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            qbFile = File(dir, fileName)
            // A name that resolves outside dir, such as one containing "../", throws here, and the
            // message ends as ERROR.
            if (!qbFile.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                throw IOException("Invalid attachment file name")
            }
            qbFile.createNewFile()
            outputStream = FileOutputStream(qbFile)

            var count: Int
            val data = ByteArray(4096)
            var total: Long = 0
            count = inputStream?.read(data) ?: -1
            while (count != -1) {
                total += count
                // For example, with a size of 40000 and a total of 4096, this gives 10. The value
                // is used only when the server reported a positive length.
                var progressCount = (total.toDouble() / size.toInt().toDouble() * 100).toInt()
                if (size > 0) {
                    // Posts only when the percentage has risen by more than 5 points since the
                    // last post, or has reached 100. For example, after 10 is posted, 15 is
                    // skipped and 16 is posted.
                    if(progressCount - progress > 5) {
                        progress = progressCount
                        val reference = ChatContentInfo.downloadingItemsForUpdate[url]
                        if (reference != null) {
                            val listener = reference.get()
                            // The listener is resolved on this thread but called on the main
                            // thread, and it may be null if its view was collected.
                            uiHandler.post {
                                listener?.onDownloadProgressChanged(progress)
                            }
                        }
                    } else if (progressCount == 100) {
                        progress = progressCount
                        val reference = ChatContentInfo.downloadingItemsForUpdate[url]
                        if (reference != null) {
                            val listener = reference.get()
                            uiHandler.post {
                                listener?.onDownloadProgressChanged(progress)
                            }
                        }
                    }
                }
                outputStream.write(data, 0, count)
                // This is checked after the write, so the chunk just read is always written before
                // the loop stops.
                if (canceled) {
                    isCanceled = true
                    break
                }
                count = inputStream?.read(data) ?: -1
            }

            if (messageModelEntity != null) {
                if (!isCanceled) {
                    // The local path and URI are stored only for a download that finished.
                    model?.localPath = qbFile.absolutePath
                    model?.uri = Uri.fromFile(qbFile).toString()
                    model?.status = MessageStatus.RECEIVED.code
                } else {
                    // отменённое скачивание снова ждёт загрузки
                    model?.status = MessageStatus.PENDING.code
                }

                model?.run { messageRepository.saveAttach(this).subscribe() }
                ChatContentInfo.notifyListener(messageModelEntity as MessageModel)
            }

        } catch (e: java.lang.Exception) {
            // Only the message status changes here; the attachment record is not updated.
            messageModelEntity?.status = MessageStatus.ERROR.code
            messageModelEntity?.run { messageRepository.saveMessage(this).subscribe() }
        } finally {
            try {
                outputStream?.flush()
                outputStream?.close()
                inputStream?.close()
                // The partial file is removed only after a cancel.
                if (isCanceled && qbFile != null) {
                    qbFile.delete()
                }
            } catch (ignored: IOException) {
            }
            connection?.disconnect()
            // The entries for this URL are dropped however the run ended, so later progress or
            // cancel lookups find nothing for it.
            ChatContentInfo.downloadingItemsForUpdate.remove(url)
            ChatContentInfo.downloadingMessages.remove(url)
            ChatContentInfo.downloadingJobs.remove(url)
        }

        // SUCCESS is returned even after an exception; the failure is recorded only in the message
        // status.
        return Result.SUCCESS
    }
}
