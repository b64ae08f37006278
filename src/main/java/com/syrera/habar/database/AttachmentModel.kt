/*
 * Requery entity describing an attachment, linked many-to-one to a MessageModel, so one message
 * can hold several attachments.
 */
package com.syrera.habar.database

import android.databinding.Observable
import android.os.Parcelable
import io.requery.Entity
import io.requery.Key
import io.requery.ManyToOne
import io.requery.Persistable

@Entity
interface AttachmentModel : Observable, Parcelable, Persistable {

    /**
     * Not generated, so the id must be assigned before saving.
     */
    @get:Key
    var id: String
    var localPath: String
    var localPreviewPath: String
    var name: String
    var preview: String
    var type: String
    var uri: String?
    var userId: Int
    var url: String
    var status: Int?
    var tags: String

    @get:ManyToOne
    var message: MessageModel
}
