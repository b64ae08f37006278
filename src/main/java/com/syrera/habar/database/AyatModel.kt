package com.syrera.habar.database

import android.databinding.Observable
import android.os.Parcelable
import io.requery.Column
import io.requery.Entity
import io.requery.Generated
import io.requery.Key
import io.requery.Persistable

@Entity
interface AyatModel : Observable, Parcelable, Persistable {

    @Key
    @Generated
    fun getId(): Int

    fun getIndex(): Int

    @Column(definition = "TEXT")
    fun getNote(): String?

    fun getSuraIndex(): Int

    fun isFavorite(): Boolean

    fun isSeen(): Boolean

}
