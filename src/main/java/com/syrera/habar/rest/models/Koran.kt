/*
 * Wraps a single SuraContainer in the field quran; TAG reads "#HABAR Koran".
 */
package com.syrera.habar.rest.models

data class Koran(
        val quran: SuraContainer
) {
    companion object {
        val TAG = "#HABAR " + Koran::class.java.simpleName
    }
}
