/*
 * Turns a thumbnail file into a Single that builds an image message from the held source file and
 * caption text.
 */
package com.syrera.habar.chat.interactors

import com.syrera.habar.database.MessageFactory
import com.syrera.habar.database.MessageModel
import java.io.File
import rx.Single
import rx.functions.Func1

internal class ImageMessageMapper(private val interactor: ChatInteractor, val file: File, val text: String) : Func1<File, Single<MessageModel>> {
    /**
     * fromCallable delays building until subscription, so the dialog id and user id are read from
     * the interactor at that moment.
     */
    override fun call(thumbFile: File) = Single.fromCallable { MessageFactory.createImageMessage(interactor.qbChatDialog.dialogId, interactor.userId, file, thumbFile, text) }
}
