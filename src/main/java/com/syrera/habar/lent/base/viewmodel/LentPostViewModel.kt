/*
 * Holds a post in display form and lets it pass between Android components as a Parcelable. It is
 * built either from a LentPostModel, which fills in defaults for a missing body, preview, files
 * and like flag and formats the dates for display, or from a Parcel written by writeToParcel,
 * whose field order the Parcel constructor must read back exactly.
 */
package com.syrera.habar.lent.base.viewmodel

import android.os.Parcel
import android.os.Parcelable
import com.syrera.habar.lent.base.model.LentPostModel
import com.syrera.habar.utils.DateUtils
import java.util.Date
import kotlin.math.min

data class LentPostViewModel(
    val id: Int,
    val title: String,
    val text: String,
    val tags: String,
    val preview: String,
    val previewFile: LentAttachmentViewModel?,
    val userId: Int,
    val createdAt: String = "",
    val createdAtIso: String,
    val updatedAt: String = "",
    val likes: Int = 0,
    val dislikes: Int = 0,
    val comments: Int = 0,
    val reposts: Int = 0,
    val files: List<LentAttachmentViewModel> = emptyList(),
    val isLiked: Boolean = false,
    val isDisliked: Boolean = false
) : Parcelable {
    /**
     * Tags are always empty here, and isDisliked keeps its false default. A date that fails to
     * parse is shown as the current time, while createdAtIso keeps the raw string. A 40-character
     * body becomes the whole preview, since min(40, 100) is 40.
     */
    constructor(model: LentPostModel) : this(
        model.id,
        model.title,
        model.body ?: "",
        "",
        // Without a preview text, the first 100 characters of the body are used
        model.previewText ?: model.body?.let { it.substring(0, min(it.length, 100)) } ?: "",
        model.preview?.let { LentAttachmentViewModel(it) },
        model.userId,
        DateUtils.toLentDateFormat(DateUtils.parseIsoDateString(model.createdAt) ?: Date()),
        model.createdAt,
        DateUtils.toLentDateFormat(DateUtils.parseIsoDateString(model.updatedAt) ?: Date()),
        model.likes,
        model.dislikes,
        model.comments,
        model.reposts,
        model.files?.map { LentAttachmentViewModel(it) } ?: emptyList(),
        model.isLiked ?: false
    )

    /**
     * Reads the fields in the same order writeToParcel writes them, so swapping any two breaks
     * decoding. The non-null assertions throw if a string slot holds null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readParcelable(LentAttachmentViewModel::class.java.classLoader),
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readParcelableArray(LentAttachmentViewModel::class.java.classLoader)!!.toList()
                as List<LentAttachmentViewModel>,
        parcel.readByte() == 1.toByte(),
        parcel.readByte() == 1.toByte()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(text)
        parcel.writeString(tags)
        parcel.writeString(preview)
        parcel.writeParcelable(previewFile, 0)
        parcel.writeInt(userId)
        parcel.writeString(createdAt)
        parcel.writeString(createdAtIso)
        parcel.writeString(updatedAt)
        parcel.writeInt(likes)
        parcel.writeInt(dislikes)
        parcel.writeInt(comments)
        parcel.writeInt(reposts)
        // The list is written as an array and turned back into a list when it is read.
        parcel.writeParcelableArray(files.toTypedArray(), 0)
        // Each flag is stored as a byte, 1 or 0, and read back as true only when it equals 1.
        parcel.writeByte(if (isLiked) 1 else 0)
        parcel.writeByte(if (isDisliked) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this object by the name CREATOR to rebuild instances from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<LentPostViewModel> {
        override fun createFromParcel(parcel: Parcel): LentPostViewModel {
            return LentPostViewModel(parcel)
        }

        override fun newArray(size: Int): Array<LentPostViewModel?> {
            return arrayOfNulls(size)
        }
    }
}
