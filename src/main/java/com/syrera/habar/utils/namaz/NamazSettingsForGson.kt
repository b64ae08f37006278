/*
 * A flat, all-string copy of NamazSettings that Gson can serialize. of() turns namaz, namazState
 * and notificationBeforeState into strings through their name property, and copies title and path
 * unchanged.
 */
package com.syrera.habar.utils.namaz

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class NamazSettingsForGson(
    @SerializedName("namaz") val namaz: String,
    @SerializedName("namazState") var namazState: String,
    @SerializedName("title") var title: String,
    @SerializedName("notificationBeforeState") var notificationBeforeState: String,
    @SerializedName("previewPath") var path: String? = null
) : Serializable {
    companion object {
        /**
         * Values are stored by name, so renaming a constant changes the serialized form.
         */
        fun of(namazSettings: NamazSettings) =
            NamazSettingsForGson(
                namazSettings.namaz.name,
                namazSettings.namazState.name,
                namazSettings.title,
                namazSettings.notificationBeforeState.name,
                namazSettings.path
            )
    }
}
