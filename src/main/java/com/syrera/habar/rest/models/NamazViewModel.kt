/*
 * Pairs one NamazWithTime with a flag set when it is the next namaz.
 */
package com.syrera.habar.rest.models

import com.syrera.habar.utils.namaz.NamazWithTime

import java.io.Serializable

class NamazViewModel(
        val isNextNamaz: Boolean,
        val namaz: NamazWithTime
) : Serializable
