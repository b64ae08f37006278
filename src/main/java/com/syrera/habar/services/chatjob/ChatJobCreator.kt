/*
 * Maps each of the three chat job tags to a fresh job instance for the android-job library, and
 * returns null for any other tag so that no job is created.
 */
package com.syrera.habar.services.chatjob

import com.evernote.android.job.Job
import com.evernote.android.job.JobCreator

class ChatJobCreator() : JobCreator {
    override fun create(tag: String) : Job?{
        when (tag) {
            ResendMessageListJob.TAG -> return ResendMessageListJob()
            SendMessagesJob.TAG -> return SendMessagesJob()
            DownloadAttachmentJob.TAG -> return DownloadAttachmentJob()
        }
        return null
    }
}
