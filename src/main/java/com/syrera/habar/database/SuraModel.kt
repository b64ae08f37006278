/*
 * Requery entity for a sura row, with a generated primary key, a foreign key to KoranVariantModel,
 * an index and a name; requery generates the implementing class from this interface.
 */
package com.syrera.habar.database

import android.databinding.Observable
import android.os.Parcelable
import io.requery.Entity
import io.requery.ForeignKey
import io.requery.Generated
import io.requery.Key
import io.requery.Persistable

@Entity
interface SuraModel : Observable, Parcelable, Persistable {

    @get:[Key Generated]
    val id: Int

    @get:ForeignKey(references = KoranVariantModel::class)
    var idKoranVariant: Int

    var index: Int

    var name: String
}
