/*
 * Requery entity with a generated integer key, index and suraIndex values, an optional note and
 * favorite and seen flags.
 */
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

    @get:Key
    @get:Generated
    val id: Int

    var index: Int

    /**
     * The column type is set to TEXT.
     */
    @get:Column(definition = "TEXT")
    val note: String?

    var suraIndex: Int

    var isFavorite: Boolean

    var isSeen: Boolean

}
