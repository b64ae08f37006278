package com.syrera.habar.database

import android.databinding.Observable
import android.os.Parcelable
import io.requery.CascadeAction
import io.requery.Column
import io.requery.Entity
import io.requery.ForeignKey
import io.requery.Generated
import io.requery.Key
import io.requery.OneToMany
import io.requery.Persistable

@Entity
interface AyatVariantModel : Observable, Parcelable, Persistable {

    @Key
    @Generated
    fun getId(): Int

    @Column(length = 511)
    fun getText(): String

    fun getBismallah(): String?

    @ForeignKey(references = AyatModel::class)
    fun getIdAyat(): Int

    @OneToMany(cascade = [CascadeAction.DELETE, CascadeAction.SAVE])
    fun getAyatHighlights(): MutableSet<AyatHighlightModel>

    @ForeignKey(references = KoranVariantModel::class)
    fun getIdKoranVariant(): Int

}
