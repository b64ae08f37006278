/*
 * Holds a position in the text (sura index, sura name and ayat index) and implements Parcelable by
 * hand, so it can be put into Android Intents and Bundles and read back through CREATOR.
 */
package com.syrera.habar.koran

import android.os.Parcel
import android.os.Parcelable

data class KoranPosition(val suraIndex: Int, val suraName: String, val ayatIndex: Int) : Parcelable {

    companion object {
        val TAG = "#HABAR ${KoranPosition::class.java.simpleName}"

        @JvmField
        val CREATOR: Parcelable.Creator<KoranPosition> = object : Parcelable.Creator<KoranPosition> {
            override fun createFromParcel(source: Parcel): KoranPosition = KoranPosition(source)
            override fun newArray(size: Int): Array<KoranPosition?> = arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(suraIndex)
        writeString(suraName)
        writeInt(ayatIndex)
    }

    /**
     * Fields are read in the exact order writeToParcel writes them; changing one order without the
     * other would mix up the values.
     */
    constructor(source: Parcel) : this(
            source.readInt(),
            source.readString(),
            source.readInt()
    )
}
