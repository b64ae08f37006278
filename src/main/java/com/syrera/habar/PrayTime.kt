package com.syrera.habar

import com.syrera.habar.utils.NamazCalcSettings
import com.syrera.habar.utils.NamazOffset
import com.syrera.habar.utils.SharedPrefsHelper
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.tan

/**
 * Prayer times of one day from the sun's position, with the calculation settings the user chose
 * (method, Asr shadow, high latitudes, offsets; see the settings/namaz screens).
 *
 * [calc] gives local clock hours, e.g. 13.75 for 13:45, in the order Fajr, sunrise (Shuruk),
 * Dhuhr, Asr, Maghrib, sunset, Isha. Sunset (index 5) is the astronomical moment and not a prayer;
 * callers drop it. A time past midnight is above 24.
 */
class PrayTime(
        private val method: Int = prefs.get(NamazCalcSettings.CALC_METHOD.text, 0),
        private val asrMethod: Int = prefs.get(NamazCalcSettings.ASR_CALC_METHOD.text, 0),
        private val highLatsMethod: Int = prefs.get(NamazCalcSettings.HIGH_LATS_METHOD.text, 0),
        private val customFajrAngle: Double = prefs.get(NamazCalcSettings.CALC_METHOD_CUSTOM_FAJR_VALUE.text, 16f).toDouble(),
        private val customIshaAngle: Double = prefs.get(NamazCalcSettings.CALC_METHOD_CUSTOM_ISHA_VALUE.text, 15f).toDouble(),
        /** Minutes added to Fajr, Shuruk, Dhuhr, Asr, Maghrib and Isha; stored shifted by 60. */
        private val offsets: List<Int> = NamazOffset.values().map { prefs.get(it.text, 60) - 60 }
) {
    /** Fajr and Isha as sun depression angles (degrees), Maghrib as an angle or, if null, at sunset. */
    private class Method(val fajr: Double, val isha: Double, val maghrib: Double? = null, val ishaMinutes: Double? = null)

    private val params = when (method) {
        1 -> Method(16.0, 14.0, maghrib = 4.0)          // Jafari
        2 -> Method(18.0, 18.0)                          // Karachi
        3 -> Method(18.0, 17.0)                          // Muslim World League
        4 -> Method(18.5, 0.0, ishaMinutes = 90.0)       // Umm al-Qura: Isha 90 min after Maghrib
        5 -> Method(19.5, 17.5)                          // Egypt
        6 -> Method(17.7, 14.0, maghrib = 4.5)           // Tehran
        else -> Method(customFajrAngle, customIshaAngle) // custom angles
    }

    private var julianDate = 0.0
    private var latitude = 0.0

    fun calc(timeInMillis: Long, lat: Double, lng: Double): DoubleArray {
        val day = Calendar.getInstance().apply { this.timeInMillis = timeInMillis }
        val timeZone = TimeZone.getDefault().getOffset(timeInMillis) / 3_600_000.0
        latitude = lat
        // Julian date of the day's local noon at this longitude.
        julianDate = julian(day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)) - lng / (15 * 24)

        // Day fractions guessed first, then each time computed from the sun at its guess.
        val t = doubleArrayOf(5.0, 6.0, 12.0, 13.0, 18.0, 18.0, 18.0).map { it / 24 }
        val sunset = sunAngleTime(RISE_SET_ANGLE, t[5], false)
        val times = doubleArrayOf(
                sunAngleTime(params.fajr, t[0], true),
                sunAngleTime(RISE_SET_ANGLE, t[1], true),
                midDay(t[2]),
                asrTime(if (asrMethod == 1) 2.0 else 1.0, t[3]),
                params.maghrib?.let { sunAngleTime(it, t[4], false) } ?: sunset,
                sunset,
                sunAngleTime(params.isha, t[6], false))
        for (i in times.indices) times[i] += timeZone - lng / 15
        adjustHighLatitudes(times)
        // Umm al-Qura's Isha follows Maghrib by a fixed time.
        params.ishaMinutes?.let { times[ISHA] = times[MAGHRIB] + it / 60 }
        listOf(FAJR, SUNRISE, DHUHR, ASR, MAGHRIB, ISHA).forEachIndexed { i, index -> times[index] += offsets[i] / 60.0 }
        return times
    }

    /**
     * Where the sun does not sink far enough (or the angle time falls too far into the night),
     * Fajr and Isha (and an angle Maghrib) are set a part of the night away from sunrise/sunset:
     * angle/60 of it, half of it, or a seventh of it.
     */
    private fun adjustHighLatitudes(times: DoubleArray) {
        val night = 24 + times[SUNRISE] - times[SUNSET]
        fun portion(angle: Double) = night * when (highLatsMethod) {
            1 -> 1.0 / 2
            2 -> 1.0 / 7
            else -> angle / 60
        }
        val fajrPortion = portion(params.fajr)
        if (times[FAJR].isNaN() || times[SUNRISE] - times[FAJR] > fajrPortion) times[FAJR] = times[SUNRISE] - fajrPortion
        if (params.ishaMinutes == null) {
            val ishaPortion = portion(params.isha)
            if (times[ISHA].isNaN() || times[ISHA] - times[SUNSET] > ishaPortion) times[ISHA] = times[SUNSET] + ishaPortion
        }
        params.maghrib?.let {
            val maghribPortion = portion(it)
            if (times[MAGHRIB].isNaN() || times[MAGHRIB] - times[SUNSET] > maghribPortion) times[MAGHRIB] = times[SUNSET] + maghribPortion
        }
    }

    /** Declination (degrees) and equation of time (hours) of the sun at a fraction of the day. */
    private fun sunPosition(dayFraction: Double): Pair<Double, Double> {
        val d = julianDate + dayFraction - 2451545.0
        val meanAnomaly = fixAngle(357.529 + 0.98560028 * d)
        val meanLongitude = fixAngle(280.459 + 0.98564736 * d)
        val eclipticLongitude = fixAngle(meanLongitude + 1.915 * dSin(meanAnomaly) + 0.020 * dSin(2 * meanAnomaly))
        val obliquity = 23.439 - 0.00000036 * d
        val rightAscension = fixHour(dAtan2(dCos(obliquity) * dSin(eclipticLongitude), dCos(eclipticLongitude)) / 15)
        val declination = dAsin(dSin(obliquity) * dSin(eclipticLongitude))
        return declination to meanLongitude / 15 - rightAscension
    }

    /** Solar noon, in hours of universal time at longitude 0. */
    private fun midDay(dayFraction: Double) = fixHour(12 - sunPosition(dayFraction).second)

    /** When the sun is [angle] degrees below the horizon, before noon if [beforeNoon]; NaN if never. */
    private fun sunAngleTime(angle: Double, dayFraction: Double, beforeNoon: Boolean): Double {
        val declination = sunPosition(dayFraction).first
        val hourAngle = dAcos((-dSin(angle) - dSin(declination) * dSin(latitude)) /
                (dCos(declination) * dCos(latitude))) / 15
        return midDay(dayFraction) + if (beforeNoon) -hourAngle else hourAngle
    }

    /** Asr: an object's shadow is [shadowFactor] times its length plus its noon shadow. */
    private fun asrTime(shadowFactor: Double, dayFraction: Double): Double {
        val declination = sunPosition(dayFraction).first
        val altitude = Math.toDegrees(atan(1 / (shadowFactor + dTan(abs(latitude - declination)))))
        return sunAngleTime(-altitude, dayFraction, false)
    }

    private fun julian(year: Int, month: Int, day: Int): Double {
        var y = year
        var m = month
        if (m <= 2) {
            y -= 1
            m += 12
        }
        val a = floor(y / 100.0)
        val b = 2 - a + floor(a / 4)
        return floor(365.25 * (y + 4716)) + floor(30.6001 * (m + 1)) + day + b - 1524.5
    }

    private fun dSin(d: Double) = sin(Math.toRadians(d))
    private fun dCos(d: Double) = cos(Math.toRadians(d))
    private fun dTan(d: Double) = tan(Math.toRadians(d))
    private fun dAsin(x: Double) = Math.toDegrees(asin(x))
    private fun dAcos(x: Double) = Math.toDegrees(acos(x))
    private fun dAtan2(y: Double, x: Double) = Math.toDegrees(atan2(y, x))
    private fun fixAngle(a: Double) = a - 360 * floor(a / 360)
    private fun fixHour(h: Double) = h - 24 * floor(h / 24)

    companion object {
        private val prefs get() = SharedPrefsHelper.getInstance()

        /** The sun's upper edge at the horizon, refraction included. */
        private const val RISE_SET_ANGLE = 0.833

        const val FAJR = 0
        const val SUNRISE = 1
        const val DHUHR = 2
        const val ASR = 3
        const val MAGHRIB = 4
        const val SUNSET = 5
        const val ISHA = 6
    }
}
