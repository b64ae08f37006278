/*
 * Wraps QuickBlox REST calls for chat messages and file content, plus a plain HTTP download,
 * mostly as RxJava 1 Singles. Most methods build the request inside Single.fromCallable or
 * Single.create, so the network work starts only when a subscriber subscribes and runs on whatever
 * scheduler it subscribes on. getMessagesSync and sendMessage run immediately on the calling
 * thread instead. No state is kept between calls.
 */
package com.syrera.habar.database.repositories

import com.syrera.habar.extensions.sendMessageByJoin
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.content.QBContent
import com.quickblox.content.model.QBFile
import com.quickblox.core.request.QBRequestGetBuilder
import rx.Single
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

class RemoteMessageStorage {

    /**
     * Fetches one page of at most 100 messages, newest first, starting after `skip` messages; for
     * example skip = 200 returns the third page.
     */
    fun getMessages(dialog: QBChatDialog, skip: Int, date: Date): Single<List<QBChatMessage>> {

        val messagesGetBuilder = QBRequestGetBuilder()
        messagesGetBuilder.limit = 100
        messagesGetBuilder.skip = skip
        messagesGetBuilder.sortDesc("date_sent")
        return Single.fromCallable { QBRestChatService.getDialogMessages(dialog, messagesGetBuilder).perform() }
    }

    /**
     * Blocks the calling thread until the page arrives, so it must not run on the main thread.
     */
    fun getMessagesSync(dialog: QBChatDialog, limit: Int, skip: Int): List<QBChatMessage> {
        val messagesGetBuilder = QBRequestGetBuilder()
        messagesGetBuilder.limit = limit
        messagesGetBuilder.skip = skip
        messagesGetBuilder.sortDesc("date_sent")
        return QBRestChatService.getDialogMessages(dialog, messagesGetBuilder).perform()
    }

    /**
     * A null dialog makes this a silent no-op.
     */
    fun sendMessage(dialog: QBChatDialog?, message: QBChatMessage) {
        dialog?.sendMessageByJoin(message)
    }

    fun uploadFile(file: File) : Single<QBFile> {
        return Single.fromCallable {
            QBContent.uploadFileTask(file, true, "")
                .perform()
        }
    }

    /**
     * Duplicate ids collapse in the HashSet before the request, but the Single still emits the
     * original list, duplicates included.
     */
    fun deleteMessages(messagesIds: List<String>, forceDelete : Boolean) : Single<List<String>> {
        return Single.fromCallable {
            val set = HashSet<String>().apply { addAll(messagesIds) }
            QBRestChatService.deleteMessages(set, forceDelete).perform()
            messagesIds
        }
    }

    /**
     * Emits the written file on a 200 response; any other status or any exception becomes a
     * generic error.
     */
    fun downloadFile(url : String, localPath: String) : Single<File>{
        return Single.create { subscriber ->
            var input: InputStream? = null
            var output: OutputStream? = null
            var connection: HttpURLConnection? = null
            var file : File? = null
            var failed = false
            try {
                val url = URL(url)
                connection = url.openConnection() as HttpURLConnection
                connection!!.connect()

                if (connection!!.responseCode != 200) {
                    subscriber.onError(Throwable("connection failed"))
                    failed = true
                    // Returning here still runs the finally block, which disconnects; `failed`
                    // keeps it from also calling onSuccess after onError.
                    return@create
                }

                input = connection!!.inputStream
                // createNewFile leaves an existing file in place, but FileOutputStream then
                // truncates it, so old content is replaced.
                file = File(localPath).also { it.createNewFile() }
                output = FileOutputStream(file)

                // Copies in 4096-byte chunks until read returns -1 at end of stream.
                val data = ByteArray(4096)
                var count: Int = input?.read(data) ?: -1

                while (count != -1) {
                    output?.write(data, 0, (count))
                    count = input?.read(data) ?: -1
                }
            } catch (e: Exception) {
                subscriber.onError(Throwable("unKnown error"))
                failed = true
            } finally {
                // Errors while closing are swallowed so they cannot turn a finished download into
                // an error.
                try {
                    output?.flush()
                    output?.close()
                    input?.close()
                } catch (ignored: IOException) {
                }
                connection?.disconnect()
                if (!failed) subscriber.onSuccess(file)
            }
        }
    }
}
