package com.syrera.habar.database

import android.databinding.Observable
import android.os.Parcelable
import io.requery.Entity
import io.requery.Generated
import io.requery.Key
import io.requery.ManyToOne
import io.requery.Persistable

@Entity
interface AyatHighlightModel : Observable, Parcelable, Persistable {

    @Key
    @Generated
    fun getId(): Int

    @get:ManyToOne
    var ayatVariant: AyatVariantModel

    fun getStartSelectionPosition(): Int

    fun getEndSelectionPosition(): Int

}
