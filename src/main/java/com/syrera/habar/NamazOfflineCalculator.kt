package com.syrera.habar

import java.util.concurrent.TimeUnit

/**
 * The namaz times of a day without the network, with the user's calculation settings.
 */
class NamazOfflineCalculator {

    /** The times of the day of [timeInMillis], as [PrayTime.calc] gives them. */
    fun getNamazesV2(timeInMillis: Long, latitude: Double, longitude: Double): DoubleArray =
            PrayTime().calc(timeInMillis, latitude, longitude)

    /** Tomorrow's Fajr, in local clock hours. */
    fun getFirstTomorrowNamaz(timeInMillis: Long, latitude: Double, longitude: Double): Double =
            PrayTime().calc(timeInMillis + TimeUnit.DAYS.toMillis(1), latitude, longitude)[PrayTime.FAJR]
}
