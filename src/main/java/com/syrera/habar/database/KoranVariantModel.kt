package com.syrera.habar.database

import android.databinding.Observable
import android.os.Parcelable
import io.requery.Entity
import io.requery.Key
import io.requery.Persistable

@Entity
interface KoranVariantModel : Parcelable, Observable, Persistable {
    /**
     * Primary key; requery generates the entity class from this interface.
     */
    @get:Key
    val id: Int
    val name: String
    val href: String
    val size: Int
    val type: String

    fun getIsLoaded(): Boolean?

    val subname: String?

    val image: String?

    val default: Boolean
}
