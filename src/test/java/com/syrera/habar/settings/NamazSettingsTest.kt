/*
 * Tests the namaz calculation settings. manualNamazSettings() opens the settings through
 * SettingsTest, enters the namaz page and clicks the automatic calculation button. Each test then
 * picks options on the sub-pages and recalculates today's times with
 * NamazManager.calculateTodayNamazes. It compares Fajr (index 0) and Isha (index 5) in whole
 * minutes before and after the change, and checks the summary text the page shows on return.
 */
package com.syrera.habar.settings

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.jaredrummler.materialspinner.MaterialSpinner
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.idleUntil
import com.syrera.habar.namaz.NamazManager
import com.syrera.habar.settings.namaz.SettingsNamazFragment
import com.syrera.habar.utils.namaz.NamazWithTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The namaz calculation pages of the settings, and the prayer times they move. */
@RunWith(RobolectricTestRunner::class)
class NamazSettingsTest {

    @get:Rule
    val standIns = StandIns()

    /**
     * Used only for its openSettings and openRow helpers, which with(settingsTest) brings into
     * scope.
     */
    private val settingsTest = SettingsTest()

    /** The namaz settings page with the automatic calculation turned off. */
    private fun manualNamazSettings(): SettingsActivity = with(settingsTest) {
        val settings = openSettings().second
        settings.openRow(R.id.settingsNamaz, SettingsNamazFragment::class.java)
        settings.findViewById<View>(R.id.settingsNamazAutoCalculationBtn).performClick()
        settings
    }

    private fun SettingsActivity.open(row: Int, shown: Int) {
        findViewById<View>(row).performClick()
        // Waits until the page holding the view with id shown is on screen.
        idleUntil { findViewById<View>(shown) != null }
    }

    /**
     * Clicks the radio button inside a row, as a user would.
     */
    private fun View.check() = findViewById<View>(R.id.radio_button).performClick()

    /** The time in whole minutes: the app keeps the milliseconds of the moment it calculates at. */
    private fun NamazWithTime.minute() = date.time / 60_000

    @Test
    fun customAnglesAndAnotherMethodMoveFajrAndIsha() {
        // These are Mecca's coordinates; the results are whole minutes, so changes within one
        // calculation moment compare exactly.
        fun fajrAndIsha() = NamazManager.calculateTodayNamazes(21.4225, 39.8262).today.let { it[0].minute() to it[5].minute() }
        val settings = manualNamazSettings()
        // The Fajr and Isha times from before any choice, kept as the baseline.
        val auto = fajrAndIsha()
        settings.open(R.id.settingsNamazCalcTypeBtn, R.id.settingsNamazCustomAngles)
        // Custom angles are the method already chosen; a tap on it opens their page.
        settings.findViewById<View>(R.id.settingsNamazCustomAngles).check()
        idleUntil { settings.findViewById<View>(R.id.settingsNamazFadgrContainer) != null }
        // The dialogs list 9.0° to 23.5° in steps of 0.5°.
        fun pick(row: Int, index: Int) {
            settings.findViewById<View>(row).performClick()
            (ShadowDialog.getLatestDialog().findViewById<SettingsRadioGroup>(R.id.settingsNamazDialogRadioGroup)).getChildAt(index).check()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
        // Index 21 gives 9.0 + 21 × 0.5 = 19.5° for Fajr, and index 18 gives 18.0° for Isha.
        pick(R.id.settingsNamazFadgrContainer, 21)
        pick(R.id.settingsNamazIshaContainer, 18)
        assertEquals("19.5°", settings.findViewById<TextView>(R.id.settingsNamazFadgrValue).text.toString())
        val custom = fajrAndIsha()
        // A larger Fajr angle puts Fajr earlier, and the chosen Isha angle makes Isha later than
        // the baseline.
        assertTrue(custom.first < auto.first && custom.second > auto.second)

        settings.onBackPressed()
        idleUntil { settings.findViewById<View>(R.id.settingsNamazFadgrContainer) == null }
        // Egypt: Fajr at 19.5° as well, Isha at 17.5°.
        settings.findViewById<View>(R.id.settingsNamazEgypt).check()
        val egypt = fajrAndIsha()
        // Both methods use 19.5° for Fajr, so that minute is equal, while Egypt's Isha at 17.5°
        // comes before the custom 18°.
        assertEquals(custom.first, egypt.first)
        assertTrue(egypt.second < custom.second)
        settings.onBackPressed()
        idleUntil { settings.findViewById<TextView>(R.id.settingsNamazCalcTypeText) != null }
        // Back on the main page, the type summary shows item 5 of namaz_calc_type_items.
        assertEquals(settings.resources.getStringArray(R.array.namaz_calc_type_items)[5],
                settings.findViewById<TextView>(R.id.settingsNamazCalcTypeText).text.toString())
    }

    @Test
    fun aSeventhOfTheNightAndAFajrOffsetMoveTheTimes() {
        // Far from the equator the rule for high latitudes changes Fajr or Isha in the summer of one hemisphere.
        fun fajrAndIsha() = listOf(60.0, -60.0).flatMap { lat ->
            NamazManager.calculateTodayNamazes(lat, 0.0).today.let { listOf(it[0].minute(), it[5].minute()) }
        }
        // The times are taken at 60° N and 60° S on longitude 0, so one of the two places is in
        // summer whatever today's date.
        val settings = manualNamazSettings()
        val angleBased = fajrAndIsha()
        settings.open(R.id.settingsNamazCalcHighLatitudeBtn, R.id.settings_namaz_calc_high_lats_angle_one_seventh)
        settings.findViewById<View>(R.id.settings_namaz_calc_high_lats_angle_one_seventh).check()
        val seventh = fajrAndIsha()
        // The four minutes are compared as one list, so a change at either place counts.
        assertNotEquals(angleBased, seventh)
        settings.onBackPressed()
        idleUntil { settings.findViewById<TextView>(R.id.settingsNamazCalcHighLatitudeText) != null }
        // The high-latitude summary shows item 2 of namaz_calc_high_lats_items, the seventh of the
        // night.
        assertEquals(settings.resources.getStringArray(R.array.namaz_calc_high_lats_items)[2],
                settings.findViewById<TextView>(R.id.settingsNamazCalcHighLatitudeText).text.toString())

        settings.open(R.id.settingsNamazCalcOffsetsBtn, R.id.namaz_offset_fajrSpinner)
        val fajr = settings.findViewById<MaterialSpinner>(R.id.namaz_offset_fajrSpinner)
        fajr.expand()
        // The label for plus 15 minutes, built the way the spinner's items are.
        val plus15 = settings.resources.getQuantityString(R.plurals.plurals_minutes, 15, 15)
        val list = fajr.listView
        // Finds the position of that label in the spinner's list and clicks it.
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == plus15 }, 0)
        assertEquals(plus15, fajr.text.toString())
        // seventh[0] is Fajr at 60° N, which the offset moves 15 minutes later.
        assertEquals(seventh[0] + 15, fajrAndIsha()[0])
        // The summary lists the offsets in prayer order, Fajr first.
        assertEquals("15, 0, 0, 0, 0, 0", settings.findViewById<TextView>(R.id.settingsNamazCalcTypeOffsetsText).text.toString())
    }
}
