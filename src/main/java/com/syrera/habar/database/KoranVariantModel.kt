/*
 * Declares a requery entity for a Koran variant keyed by id. It also implements Parcelable and
 * data-binding Observable, and it carries name, link, size, type, optional subname and image, and
 * a default flag.
 */
package com.syrera.habar.database

import android.databinding.Observable
import android.os.Parcelable
import io.requery.Entity
import io.requery.Key
import io.requery.Persistable

@Entity
interface KoranVariantModel : Parcelable, Observable, Persistable {
    @get:Key
    var id: Int
    var name: String
    var href: String
    var size: Int
    var type: String

    fun getIsLoaded(): Boolean?

    var subname: String?

    var image: String?

    var default: Boolean
}
