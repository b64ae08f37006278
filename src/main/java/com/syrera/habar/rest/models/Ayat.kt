/*
 * Holds one verse mapped from JSON keys with an "@" prefix; bismallah may be null, and TAG reads
 * "#HABAR Ayat".
 */
package com.syrera.habar.rest.models

import com.google.gson.annotations.SerializedName

data class Ayat(
        @SerializedName("@index") val index: Int,
        @SerializedName("@text") val text: String,
        @SerializedName("@bismallah") val bismallah: String?
) {
    companion object {
        val TAG = "#HABAR " + Ayat::class.java.simpleName
    }
}
