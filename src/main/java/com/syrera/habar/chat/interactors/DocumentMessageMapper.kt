/*
 * Maps looked-up document info to a Single that builds a document message for the interactor's
 * current dialog and user from the given file.
 */
package com.syrera.habar.chat.interactors

import com.syrera.habar.database.MessageFactory
import com.syrera.habar.database.MessageModel
import com.syrera.habar.database.repositories.DocumentInfo
import rx.Single
import rx.functions.Func1
import java.io.File

internal class DocumentMessageMapper(private val interactor: ChatInteractor, private val file: File) : Func1<DocumentInfo?, Single<MessageModel>> {
    // Null for every document but a PDF (see createDocumentInfo); the factory takes that.
    override fun call(info: DocumentInfo?): Single<MessageModel> {
        // fromCallable defers building the message until the Single is subscribed, and any
        // exception from the factory reaches the subscriber as an error.
        return Single.fromCallable {
            MessageFactory.createDocumentMessage(interactor.qbChatDialog.dialogId, interactor.userId, file, info)
        }
    }

}
