/*
 * Carries one ayat's display data: translit, translation, Arabic text, favorite and viewed flags,
 * and an optional note. It implements Parcelable so Android can pass it between components. The
 * parcel constructor and writeToParcel must handle fields in the same order.
 */
package com.syrera.habar.koran.mvp.model

import android.os.Parcel
import android.os.Parcelable

data class AyatViewModel(
        val id: Int,
        val index: Int,
        val translit: String,
        val translation: String,
        val arabic: String,
        val isFavorite: Boolean = false,
        val isViewed: Boolean = false,
        val note: String?
) : Parcelable {
        /**
         * Reads fields in exactly the order writeToParcel writes them. The three text fields use
         * !!, so a null string there throws, while note may be null.
         */
        constructor(parcel: Parcel) : this(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readByte() != 0.toByte(),
                parcel.readByte() != 0.toByte(),
                parcel.readString()
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeInt(id)
                parcel.writeInt(index)
                parcel.writeString(translit)
                parcel.writeString(translation)
                parcel.writeString(arabic)
                // Booleans are stored as the byte 1 or 0, and the reader treats any nonzero byte
                // as true.
                parcel.writeByte(if (isFavorite) 1 else 0)
                parcel.writeByte(if (isViewed) 1 else 0)
                parcel.writeString(note)
        }

        /**
         * Returns 0 because the parcel holds no special objects such as file descriptors.
         */
        override fun describeContents(): Int {
                return 0
        }

        companion object {
                val TAG = "#HABAR " + AyatViewModel::class.java.simpleName

                @JvmField
                val CREATOR = object : Parcelable.Creator<AyatViewModel> {
                        override fun createFromParcel(parcel: Parcel): AyatViewModel {
                                return AyatViewModel(parcel)
                        }

                        override fun newArray(size: Int): Array<AyatViewModel?> {
                                return arrayOfNulls(size)
                        }
                }
        }
}
