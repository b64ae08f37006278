/*
 * Holds one subscription entry (id, name, last activity text, image URL, subscribed flag) as an
 * immutable data class that can be written to and rebuilt from an Android Parcel.
 */
package com.syrera.habar.lent.base.viewmodel

import android.os.Parcel
import android.os.Parcelable

data class LentSubscriptionViewModel(val id: Int, val name: String, val lastActivity: String,
                                     val imgUrl: String, val isSubscribed: Boolean = true) : Parcelable {

    /**
     * Reads the values in exactly the order writeToParcel writes them; reordering either side
     * would shift every later field.
     */
    constructor(parcel: Parcel) : this(
            parcel.readInt(),
            parcel.readString(),
            parcel.readString(),
            parcel.readString(),
            parcel.readByte() != 0.toByte())

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(lastActivity)
        parcel.writeString(imgUrl)
        // The flag travels as one byte, 1 or 0, and the parcel constructor treats any nonzero byte
        // as true.
        parcel.writeByte(if (isSubscribed) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<LentSubscriptionViewModel> {
        override fun createFromParcel(parcel: Parcel): LentSubscriptionViewModel {
            return LentSubscriptionViewModel(parcel)
        }

        override fun newArray(size: Int): Array<LentSubscriptionViewModel?> {
            return arrayOfNulls(size)
        }
    }
}
