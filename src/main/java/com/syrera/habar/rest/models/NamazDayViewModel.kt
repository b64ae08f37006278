/*
 * Pairs a date with NamazViewModel entries, each flagged whether it is the next one.
 */
package com.syrera.habar.rest.models

import java.io.Serializable
import java.util.Date

class NamazDayViewModel(
        val timestamp: Date,
        val list: List<NamazViewModel>
) : Serializable
