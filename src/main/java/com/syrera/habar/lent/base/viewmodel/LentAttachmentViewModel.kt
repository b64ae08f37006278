/*
 * Carries one attachment as a Parcelable so it can be passed between Android components. It is
 * built either from a LentAttachmentModel or restored from a Parcel. The Parcel constructor must
 * read fields in the same order writeToParcel writes them.
 */
package com.syrera.habar.lent.base.viewmodel

import android.os.Parcel
import android.os.Parcelable

import com.syrera.habar.lent.base.model.LentAttachmentModel

data class LentAttachmentViewModel(
    val id: Int,
    val title: String?,
    val url: String?,
    val thumbnail: String?,
    val createdAt: String?,
    val updatedAt: String?,
    val type: String
) : Parcelable {

    /**
     * Reads fields in the order writeToParcel writes them; reordering either side shifts every
     * later field into the wrong property.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()!!
    ) {
    }

    /**
     * A null url or thumbnail stays null; otherwise the habar.feed.url base is joined with no
     * separator added, e.g. base + "/a.jpg".
     */
    constructor(model: LentAttachmentModel) : this(
        id = model.id,
        title = model.title,
        url = model.url?.let { System.getProperty("habar.feed.url", "http://dev.newsfeed.example:7788") + it },
        thumbnail = model.thumbnail?.let { System.getProperty("habar.feed.url", "http://dev.newsfeed.example:7788") + it },
        createdAt = model.createdAt,
        updatedAt = model.updatedAt,
        type = model.type
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(title)
        parcel.writeString(url)
        parcel.writeString(thumbnail)
        parcel.writeString(createdAt)
        parcel.writeString(updatedAt)
        parcel.writeString(type)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks up this object by the name CREATOR when unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<LentAttachmentViewModel> {
        override fun createFromParcel(parcel: Parcel): LentAttachmentViewModel {
            return LentAttachmentViewModel(parcel)
        }

        override fun newArray(size: Int): Array<LentAttachmentViewModel?> {
            return arrayOfNulls(size)
        }
    }
}
