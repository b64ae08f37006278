package com.syrera.habar.services.chatjob

import com.syrera.habar.chat.adapter.ContentProgressListener
import com.syrera.habar.database.MessageModel

import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap

/**
 * Shared state between background jobs and the chat list, hence concurrent maps. Download entries
 * are keyed by the attachment URL.
 */
object ChatContentInfo {
    /**
     * Содержит файлы для отправки и скачивания
     */
    val sendingMessages: ConcurrentHashMap<String, MessageModel> = ConcurrentHashMap()
    val downloadingMessages: ConcurrentHashMap<String, MessageModel> = ConcurrentHashMap()

    /**
     * Содержит задачи на отправку и скачивание файлов
     */
    val sendingJobs: ConcurrentHashMap<String, SendMessagesJob> = ConcurrentHashMap()
    val downloadingJobs: ConcurrentHashMap<String, DownloadAttachmentJob> = ConcurrentHashMap()

    /**
     * Содержит контролы элементов списка
     */
    val sendingItemsForUpdate: ConcurrentHashMap<String, WeakReference<ContentProgressListener>> = ConcurrentHashMap()
    val downloadingItemsForUpdate: ConcurrentHashMap<String, WeakReference<ContentProgressListener>> = ConcurrentHashMap()

    /**
     * Нотификация о завершении скачивания
     */
    var listener: DownloadListListener? = null

    interface DownloadListListener {
        fun onDownloadCompleted(message: MessageModel)
    }

    /*
    * нотификация дополнительного вида для скачиваемых элементов
    */
    fun notifyListener(message: MessageModel) {
        // Does nothing when no listener is set. Runs on the caller's thread, not posted to the
        // main thread.
        listener?.onDownloadCompleted(message)
    }
}
