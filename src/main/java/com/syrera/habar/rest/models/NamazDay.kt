/*
 * Pairs a date with its list of NamazWithTime entries, and is Serializable as a whole.
 */
package com.syrera.habar.rest.models

import com.syrera.habar.utils.namaz.NamazWithTime

import java.io.Serializable
import java.util.Date

data class NamazDay(
        val timestamp: Date,
        val list: List<NamazWithTime>
) : Serializable
