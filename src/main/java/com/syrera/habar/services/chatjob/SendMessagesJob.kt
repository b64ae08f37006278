/*
 * Uploads a message's first attachment and then sends the message, either for one message id taken
 * from the job extras or for every pending message. For each upload, sendMessage posts a task to
 * one shared worker thread and then blocks on a CountDownLatch until an upload callback or
 * cancelSending releases it. After the uploads, the attachment is either swapped for the uploaded
 * files or put back to PENDING. cancelSending takes the same lock on the job as the posting code
 * and the final send. It cancels tracked performers, releases waiting latches, resets the
 * attachment to PENDING and sets a flag that all later steps check.
 */
package com.syrera.habar.services.chatjob

import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.evernote.android.job.Job
import com.syrera.habar.base.models.MessageStatus
import com.syrera.habar.base.models.MessageType
import com.syrera.habar.database.MessageModel
import com.syrera.habar.database.repositories.LocalMessageStorage
import com.syrera.habar.database.repositories.MessageRepositoryImpl
import com.syrera.habar.utils.NetworkConnectivityManager
import com.quickblox.content.QBContent
import com.quickblox.content.model.QBFile
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.QBProgressCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.core.server.Performer
import java.io.File
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.CountDownLatch

class SendMessagesJob : Job() {
    /**
     * Last percent passed to the progress listener; reset to 0 before each full-size upload.
     */
    var progress: Int = 0
    /**
     * An empty id makes onRunJob walk all pending messages instead of one; cancelSending reloads
     * its message by this id.
     */
    var messageId: String = ""

    private val messageRepository = MessageRepositoryImpl()

    /**
     * Written only by cancelSending under the job lock and never reset, so a canceled job instance
     * stays canceled.
     */
    private var isSendingCanceled: Boolean = false

    /**
     * Performers are added from the worker-thread task after performAsync is called, so
     * cancelSending can cancel uploads already in flight.
     */
    var perfomersList: MutableList<Performer<QBFile>> = Collections.synchronizedList(LinkedList<Performer<QBFile>>())
    /**
     * Latches the job thread may be blocked on; cancelSending drains them so the blocked await
     * returns.
     */
    private val countDownLatchList: MutableList<CountDownLatch> = Collections.synchronizedList(LinkedList<CountDownLatch>())

    val handler = Handler(Looper.getMainLooper())

    override fun onRunJob(params: Params): Result {
        if(NetworkConnectivityManager.isConnected()) {
            messageId = params.extras.getString(ARG_MESSAGE_ID,"")

            // The job is registered before any upload starts; in the all-pending run the key is
            // the default id.
            ChatContentInfo.sendingJobs[messageId] = this

            if(messageId.isNotEmpty()) {
                sendMessage(messageRepository.getLocalMessageSync(messageId))

            } else {
                for(message in messageRepository.getAllPendingMessagesSync()) {
                    sendMessage(message)
                }
            }
        }

        // SUCCESS is returned whatever happened, so a failed message is retried only because it
        // stays PENDING for a later run.
        return Job.Result.SUCCESS
    }

    private fun sendMessage(message: MessageModel) {
        // Only the first attachment is uploaded; any others are left untouched.
        val attachmentModel = message.attachmentModels.firstOrNull()

        // A message without an attachment, or whose attachment is not PENDING, skips the uploads
        // and goes straight to the final send.
        if(attachmentModel != null && attachmentModel.status == MessageStatus.PENDING.code) {
            attachmentModel.status = MessageStatus.SENDING.code
            messageRepository.saveMessageSync(message)
            ChatContentInfo.notifyListener(message)

            // These are written by upload callbacks on other threads and read only after
            // latch.await returns.
            var thumbQBFile: QBFile? = null
            var fullSizeQBFile: QBFile? = null
            var isFileUploaded: Boolean = false
            var isErrorOccurred: Boolean = false

            val previewPath = attachmentModel.localPreviewPath

            if(!previewPath.isNullOrEmpty()) {
                val previewPerformer = QBContent.uploadFileTask(File(previewPath), true, "")
                val latch = CountDownLatch(1)
                countDownLatchList.add(latch)

                // The flag check and the post happen under the job lock; if the job is already
                // canceled, the latch is released at once so await cannot hang.
                synchronized(this) {
                    if (!isSendingCanceled) {

                        workerThread.postTask(Runnable {
                            // Checked under the same lock as cancelSending, so a cancel that comes
                            // before this task runs keeps the upload from starting.
                            synchronized(this@SendMessagesJob) {
                            if (isSendingCanceled) return@Runnable
                            previewPerformer.performAsync(object : QBEntityCallback<QBFile> {
                                override fun onSuccess(file: QBFile?, params: Bundle?) {
                                    thumbQBFile = file
                                    latch.countDown()
                                }

                                override fun onError(e: QBResponseException?) {
                                    isErrorOccurred = true
                                    latch.countDown()
                                }

                            })

                            // Adding under the lock means cancelSending either sees this performer
                            // or the task saw the flag first and returned.
                            perfomersList.add(previewPerformer)
                            }
                        })

                    } else {
                        latch.countDown()
                    }
                }

                // If cancelSending released this latch, thumbQBFile stays null and no error is
                // recorded.
                latch.await()
                countDownLatchList.remove(latch)
            }

            val path = attachmentModel.localPath

            if(!path.isNullOrEmpty()) {
                progress = 0
                val performer = QBContent.uploadFileTask(File(path), true, "", object : QBProgressCallback{
                    override fun onProgressUpdate(percent: Int) {
                        // Throttles updates: starting from 0, a report of 6 passes, 10 is skipped
                        // (10-6=4) and 12 passes. The 100 branch still reports a final jump of 5
                        // or less.
                        if((percent - progress) > 5) {

                            val listener = ChatContentInfo.sendingItemsForUpdate[message.id]
                            progress = percent
                            listener?.let {
                                val progressListener = it.get()
                                // The runnable reads the progress field when it runs on the main
                                // thread, so it may post a later value than the one that triggered
                                // it; a cleared listener reference makes it a no-op.
                                handler.post (Runnable {progressListener?.onSendingProgressChanged(progress)})

                            }

                        } else if(percent == 100){

                            val listener = ChatContentInfo.sendingItemsForUpdate[message.id]
                            progress = percent
                            listener?.let {
                                val progressListener = it.get()
                                handler.post (Runnable {progressListener?.onSendingProgressChanged(progress)})

                            }
                        }
                    }

                })

                val latch = CountDownLatch(1)
                countDownLatchList.add(latch)

                synchronized(this) {

                    if (!isSendingCanceled) {

                        workerThread.postTask(Runnable {
                            synchronized(this@SendMessagesJob) {
                            if (isSendingCanceled) return@Runnable
                            performer.performAsync(object : QBEntityCallback<QBFile> {
                                override fun onSuccess(file: QBFile?, params: Bundle?) {
                                    fullSizeQBFile = file
                                    isFileUploaded = true

                                    latch.countDown()
                                }

                                override fun onError(e: QBResponseException?) {
                                    isFileUploaded = false
                                    isErrorOccurred = true

                                    latch.countDown()
                                }

                            })

                            perfomersList.add(performer)
                            }

                        })

                    } else {
                        latch.countDown()
                    }
                }

                // After a cancel, isFileUploaded is still false, so the code skips both branches
                // below and reaches the final send, which checks the flag.
                latch.await()
                countDownLatchList.remove(latch)
            }

            // A failed upload, or a missing preview for a type that needs one, puts the attachment
            // back to PENDING and leaves the message unsent so a later run retries it.
            if(isErrorOccurred || (isFileUploaded && thumbQBFile == null && message.type in listOf(MessageType.IMAGE_ATTACHMENT.code, MessageType.VIDEO_ATTACHMENT.code, MessageType.LOCATION.code))) {
                attachmentModel.status = MessageStatus.PENDING.code
                messageRepository.saveMessageSync(message)
                ChatContentInfo.notifyListener(message)
                return
            }

            // The cases differ in the thumbnail they need: audio ignores it, a document accepts a
            // null one, and the other three assert it exists, which the check above guarantees.
            if(isFileUploaded) {

                when(message.type) {
                    MessageType.IMAGE_ATTACHMENT.code -> messageRepository.changeImageMessage(message, thumbQBFile!!, fullSizeQBFile!!)
                    MessageType.VIDEO_ATTACHMENT.code -> messageRepository.changeVideoMessage(message, thumbQBFile!!, fullSizeQBFile!!)
                    MessageType.SOUND_ATTACHMENT.code -> messageRepository.changeAudioMessage(message, fullSizeQBFile!!)
                    MessageType.LOCATION.code -> messageRepository.changeLocationMessage(message, thumbQBFile!!, fullSizeQBFile!!)
                    MessageType.DOCUMENT_ATTACHMENT.code -> messageRepository.changeDocumentMessage(message, thumbQBFile, fullSizeQBFile!!)
                }

                messageRepository.saveMessageSync(message)
                // The replaced attachment leaves local storage once the message is saved with the new one: saving
                // the message first unlinks the replaced row, so that row must still be there.
                LocalMessageStorage().deleteAttach(attachmentModel.id)
            }
        }

        // Also reached by messages that skipped the upload. A canceled job never sends, and errors
        // from the send are dropped by the empty handler.
        synchronized(this) {
            if (!isSendingCanceled) {

                messageRepository.sendMessage(message.id).subscribe({
                    ChatContentInfo.notifyListener(it)

                }, {})
            }
        }
    }

    /**
     * Because it holds the job lock, it cannot interleave with posting, starting an upload or the
     * final send.
     */
    fun cancelSending() {
        synchronized(this) {
            // Iterating a synchronizedList needs its own monitor held by hand.
            synchronized(perfomersList) {
                for(performer in perfomersList) {
                    if(!performer.isCanceled) {
                        performer.cancel()
                    }
                }
            }

            perfomersList.clear()

            synchronized(countDownLatchList) {
                for(lock in countDownLatchList) {
                    // Counting down to zero releases the latch whatever count is left.
                    while (lock.count > 0) {
                        lock.countDown()
                    }
                }
            }

            countDownLatchList.clear()

            // In the all-pending run this reloads by the default id, not by the message currently
            // uploading.
            val message = messageRepository.getLocalMessageSync(messageId)
            val attachment = message.attachmentModels.firstOrNull()

            if(attachment != null) {
                attachment.status = MessageStatus.PENDING.code
                messageRepository.saveMessageSync(message)

                ChatContentInfo.notifyListener(message)
            }

            isSendingCanceled = true
        }
    }

    /**
     * Wraps a HandlerThread so tasks run one at a time on its looper; prepareHandler must run
     * after start, or postTask fails on the uninitialized handler.
     */
    class MyWorkerThread(name: String) : HandlerThread(name) {
        private lateinit var workerHandler: Handler

        fun postTask(task: Runnable) {
            workerHandler.post(task)
        }

        fun prepareHandler() {
            workerHandler = Handler(looper)
        }
    }

    companion object {
        val TAG = "SendMessageJob"
        val ARG_MESSAGE_ID = "ARG_MESSAGE_ID"
        val ARG_DIALOG_ID = "ARG_DIALOG_ID"

        /**
         * Every job instance shares this one thread, so uploads from concurrent jobs are started
         * in posting order.
         */
        private val workerThread = MyWorkerThread("SendMessageJobWorkerThread")

        init {
            workerThread.start()
            // Must follow start, because the looper exists only once the thread runs; getLooper
            // waits for it.
            workerThread.prepareHandler()
        }
    }
}
