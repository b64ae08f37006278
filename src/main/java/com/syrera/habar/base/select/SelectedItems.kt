/*
 * Carries the chosen user ids and chat ids as one Parcelable value.
 */
package com.syrera.habar.base.select

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class SelectedItems(var userModelIds:List<Int>, var chatModelIds:List<String>): Parcelable
