/*
 * Turns a thumbnail file into a Single that builds a video message from the held file, with no
 * caption.
 */
package com.syrera.habar.chat.interactors

import com.syrera.habar.database.MessageFactory
import com.syrera.habar.database.MessageModel
import java.io.File
import rx.Single
import rx.functions.Func1

internal class VideoMessageMapper(private val interactor: ChatInteractor, val file: File) : Func1<File, Single<MessageModel>> {
    /**
     * Building waits until subscription, when the dialog and user ids are read.
     */
    override fun call(thumbFile: File) = Single.fromCallable { MessageFactory.createVideoMessage(interactor.qbChatDialog.dialogId, interactor.userId, file, thumbFile) }
}
