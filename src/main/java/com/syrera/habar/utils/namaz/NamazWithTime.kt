/*
 * Pairs a NamazSettings with a Date in one Serializable value.
 */
package com.syrera.habar.utils.namaz

import java.io.Serializable
import java.util.Date

data class NamazWithTime(val namazSettings: NamazSettings, val date: Date): Serializable
