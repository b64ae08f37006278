/*
 * Gson model of one sura: index and name read from the "@index" and "@name" keys, plus its ayat.
 */
package com.syrera.habar.rest.models

import com.google.gson.annotations.SerializedName

data class Sura(
        @SerializedName("@index") val index: String,
        @SerializedName("@name") val name: String,
        val aya:List<Ayat>
) {
    companion object {
        val TAG = "#HABAR " + Sura::class.java.simpleName
    }
}
