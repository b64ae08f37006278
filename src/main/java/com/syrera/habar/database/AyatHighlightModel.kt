/*
 * Requery entity storing a start and end selection range against an AyatVariantModel.
 */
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

    @get:Key
    @get:Generated
    val id: Int

    /**
     * Owned by the variant, whose cascade saves and deletes these rows.
     */
    @get:ManyToOne
    var ayatVariant: AyatVariantModel

    var startSelectionPosition: Int

    var endSelectionPosition: Int

}
