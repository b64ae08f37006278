/*
 * Requery entity tying a text variant to AyatModel and KoranVariantModel rows by integer foreign
 * keys.
 */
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

    @get:Key
    @get:Generated
    val id: Int

    /**
     * The column is declared with length 511.
     */
    @get:Column(length = 511)
    var text: String

    var bismallah: String?

    @get:ForeignKey(references = AyatModel::class)
    var idAyat: Int

    /**
     * Saving or deleting a variant also saves or deletes its highlights.
     */
    @get:OneToMany(cascade = [CascadeAction.DELETE, CascadeAction.SAVE])
    val ayatHighlights: MutableSet<AyatHighlightModel>

    @get:ForeignKey(references = KoranVariantModel::class)
    var idKoranVariant: Int

}
