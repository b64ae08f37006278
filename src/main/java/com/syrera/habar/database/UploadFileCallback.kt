/*
 * Turns an uploaded file into a chat attachment of the given type. The attachment is passed to the
 * callback field, not to the superclass.
 */
package com.syrera.habar.database

import android.os.Bundle

import com.syrera.habar.utils.qb.callback.QbEntityCallbackTwoTypeWrapper
import com.quickblox.chat.model.QBAttachment
import com.quickblox.content.model.QBFile
import com.quickblox.core.QBEntityCallback

class UploadFileCallback(private val type: String,
                          private val callback: QBEntityCallback<QBAttachment>,
                          wrappedCallback: QBEntityCallback<QBAttachment>)
    : QbEntityCallbackTwoTypeWrapper<QBFile, QBAttachment>(wrappedCallback) {
    override fun onSuccess(qbFile: QBFile?, bundle: Bundle?) {
        val attachment = QBAttachment(type)
        // If the file is null, id becomes the string "null", because toString on a null value
        // returns "null"; url and data stay null.
        attachment.id = qbFile?.id.toString()
        attachment.url = qbFile?.publicUrl
        attachment.data = qbFile?.tags
        attachment.type = type

        callback.onSuccess(attachment, bundle)
    }
}
