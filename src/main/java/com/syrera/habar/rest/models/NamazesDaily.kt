/*
 * Holds today's NamazWithTime list as one Serializable value.
 */
package com.syrera.habar.rest.models

import com.syrera.habar.utils.namaz.NamazWithTime

import java.io.Serializable

data class NamazesDaily(
        val today: List<NamazWithTime>
) : Serializable
