/*
 * Parcelable base for selectable list items, with a fixed id and a mutable selected flag.
 */
package com.syrera.habar.database

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
open class SelectViewModel(
    val id: Int,
    var selected: Boolean = false
) : Parcelable
