/*
 * Exercises the Koran screens under Robolectric. It covers the download prompt SuraActivity shows
 * on a first open and its round trip through SettingsActivity, the ayat list with its layers,
 * marks and notes, search results, a refused download, switching to another translation or Arabic
 * script, the navigation drawer, and word highlighting. Most tests start from download(), signIn()
 * or koranSettings() and call rows() before reading children, since the rows are measured and laid
 * out only then. Screens are chained by building the next activity from the intent the shadow
 * recorded, and results go back through receiveResult.
 */
package com.syrera.habar.koran

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.text.Selection
import android.text.Spannable
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.Menu
import android.view.MenuItem
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.idleUntil
import com.syrera.habar.koran.mvp.view.AyatActivity
import com.syrera.habar.koran.mvp.view.NoteActivity
import com.syrera.habar.koran.mvp.view.SuraActivity
import com.syrera.habar.settings.SettingsActivity
import com.syrera.habar.koran.mvp.interactor.AyatInteractor
import com.syrera.habar.koran.mvp.interactor.NoteInteractor
import com.syrera.habar.stub.server.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.syrera.habar.await

/** The Koran (jobs.md §13): its texts downloaded from the backend stand-in, the sura list, a sura and search. */
@RunWith(RobolectricTestRunner::class)
class KoranTest {

    @get:Rule
    val standIns = StandIns()

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun theFirstOpenLeadsToTheDownloadThenTheSuraListOpensASura() {
        // Signed in but with nothing downloaded, so the sura list is expected to open with a
        // MaterialDialog whose positive button leads to settings.
        signIn()
        val sura = Robolectric.buildActivity(SuraActivity::class.java, Intent(app, SuraActivity::class.java)).setup().get()
        idleUntil { ShadowDialog.getLatestDialog() is MaterialDialog }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // Read as a start for result, so the settings result can be handed back to the sura list
        // below.
        val toSettings = shadowOf(sura).nextStartedActivityForResult
        assertTrue(toSettings.intent.getBooleanExtra(SettingsActivity.KEY_OPEN_ON_KORAN, false))

        val settings = Robolectric.buildActivity(SettingsActivity::class.java, toSettings.intent).setup().get()
        // The first dialog ever shown is the sura list's prompt, so the wait is for a later dialog
        // that is showing: the settings' download question, whose text must contain at least one
        // digit.
        idleUntil { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.let { it.isShowing && it !== ShadowDialog.getShownDialogs().first() } == true }
        val ask = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(ask.contentView!!.text.toString(), ask.contentView!!.text.contains(Regex("\\d+")))
        ask.getActionButton(DialogAction.POSITIVE).performClick()
        idleUntil { settings.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)

        // Activities built separately are not linked, so the result is delivered to the sura list
        // by hand, with the intent it started and no data.
        shadowOf(sura).receiveResult(toSettings.intent, Activity.RESULT_OK, null)
        val list = sura.findViewById<RecyclerView>(R.id.ac_sura_rv)
        idleUntil { list.adapter!!.itemCount == 114 }
        list.rows()
        // Child 1 is the second row of the laid-out list.
        assertEquals("Sura 2", list.texts(R.id.item_sura_name)[1])
        assertEquals("Chapter 2 (5)", list.texts(R.id.item_sura_subame)[1])
        list.getChildAt(1).findViewById<android.view.View>(R.id.item_sura).performClick()
        // The row's click must send a KoranPosition extra; !! fails if it is absent.
        val position = shadowOf(sura).nextStartedActivity.getParcelableExtra<KoranPosition>(AyatActivity.KEY_KORAN_POSITION)!!
        assertEquals(2, position.suraIndex)
    }

    @Test
    fun aSuraShowsItsAyatsInTheirLayers() {
        download()
        val intent = Intent(app, AyatActivity::class.java).putExtra(AyatActivity.KEY_KORAN_POSITION, KoranPosition(2, "Sura 2", 1))
        val ayat = Robolectric.buildActivity(AyatActivity::class.java, intent).setup().get()
        val list = ayat.findViewById<RecyclerView>(R.id.ac_ayat_rv)
        idleUntil { list.adapter!!.itemCount > 0 }
        list.rows()
        // Each translation starts with the ayat number and a dot, and the transliteration is
        // checked only at its end; five translation rows are expected for sura 2.
        assertEquals("1. Sample verse 2:1", list.texts(R.id.item_ayat_translation_text).first())
        assertTrue(list.texts(R.id.item_ayat_translit_text).first(), list.texts(R.id.item_ayat_translit_text).first().endsWith("ayat 2:1"))
        assertEquals(5, list.texts(R.id.item_ayat_translation_text).size)
    }

    @Test
    fun anAyatIsBookmarkedMadeFavouriteAndGetsANote() {
        download()
        val intent = Intent(app, AyatActivity::class.java).putExtra(AyatActivity.KEY_KORAN_POSITION, KoranPosition(3, "Sura 3", 1))
        val ayat = Robolectric.buildActivity(AyatActivity::class.java, intent).setup().get()
        val list = ayat.findViewById<RecyclerView>(R.id.ac_ayat_rv)
        idleUntil { list.adapter!!.itemCount > 0 }
        list.rows()
        // A lambda, so every call finds the current first ayat row again; after each mark the list
        // may rebind its rows, and a view held from before could show stale markers.
        val row = { (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<View>(R.id.item_ayat_menu_viewed) != null } }
        assertEquals(View.GONE, row().findViewById<View>(R.id.item_ayat_viewed).visibility)
        row().findViewById<View>(R.id.item_ayat_menu_viewed).performClick()
        // rows() runs inside the check so each poll lays out the list again and sees the rebound
        // row's marker.
        idleUntil { list.rows(); row().findViewById<View>(R.id.item_ayat_viewed).visibility == View.VISIBLE }
        row().findViewById<View>(R.id.item_ayat_menu_favorite).performClick()
        idleUntil { list.rows(); row().findViewById<View>(R.id.item_ayat_favorite).visibility == View.VISIBLE }
        row().findViewById<View>(R.id.item_ayat_menu_notes).performClick()
        val toNote = shadowOf(ayat).nextStartedActivity
        val note = Robolectric.buildActivity(NoteActivity::class.java, toNote).setup().get()
        note.findViewById<EditText>(R.id.ac_note_text).setText("Read again")
        shadowOf(note).clickMenuItem(R.id.menu_koran_note_done)
        idleUntil { note.isFinishing }
        // A second NoteActivity built from the same intent must load the text back, so the note
        // has to outlive the first activity.
        val reopened = Robolectric.buildActivity(NoteActivity::class.java, toNote).setup().get()
        idleUntil { reopened.findViewById<EditText>(R.id.ac_note_text).text.toString() == "Read again" }
    }

    @Test
    fun searchFindsTheAyatsFromThreeCharactersAtMostFifty() {
        download()
        // The controller is kept so that search intents reach the running activity through
        // newIntent.
        val controller = Robolectric.buildActivity(SuraActivity::class.java, Intent(app, SuraActivity::class.java)).setup()
        val results = controller.get().findViewById<RecyclerView>(R.id.ac_sura_search_rv)
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "verse 2:"))
        idleUntil { results.adapter!!.itemCount > 0 }
        assertEquals(5, results.adapter!!.itemCount)
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "verse"))
        // Waiting for a count other than 5 keeps the previous query's results from being read as
        // the new ones; a query matching every ayat is capped at 50.
        idleUntil { results.adapter!!.itemCount != 5 }
        assertEquals(50, results.adapter!!.itemCount)
    }

    @Test
    fun withoutTheTextsTheKoranClosesWhenTheDownloadIsRefused() {
        // Nothing is downloaded here, and refusing the prompt must finish the sura list at once,
        // without any wait.
        val cancel = Robolectric.buildActivity(SuraActivity::class.java, Intent(app, SuraActivity::class.java)).setup().get()
        idleUntil { ShadowDialog.getLatestDialog() is MaterialDialog }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).performClick()
        assertTrue(cancel.isFinishing)
        // Back from the settings without the texts (cancelled there) also closes it.
        val back = Robolectric.buildActivity(SuraActivity::class.java, Intent(app, SuraActivity::class.java)).setup().get()
        idleUntil { (ShadowDialog.getLatestDialog() as MaterialDialog).isShowing }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // The settings round trip is answered with RESULT_CANCELED and no data.
        shadowOf(back).receiveResult(shadowOf(back).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(back.isFinishing)
    }

    @Test
    fun anotherTranslationIsDownloadedWhenChosenAndTheSuraShowsIt() {
        val settings = koranSettings()
        val subname = settings.findViewById<TextView>(R.id.settings_koran_subname_translate)
        assertEquals("English (Sample translation)", subname.text.toString())
        settings.findViewById<View>(R.id.settings_koran_container_translate).performClick()
        idleUntil { settings.findViewById<RecyclerView>(R.id.settings_koran_translation_recycler_view)?.adapter?.itemCount == 2 }
        val list = settings.findViewById<RecyclerView>(R.id.settings_koran_translation_recycler_view)
        list.rows()
        assertEquals(listOf("English", "English (plain)"), list.texts(R.id.item_koran_translation_name))
        // Re-reads the check box of row i on each call, since the rows are rebound after each
        // choice.
        val box = { i: Int -> list.getChildAt(i).findViewById<CheckBox>(R.id.item_koran_translation_is_checked) }
        // Waits for a showing dialog other than before and returns it; passing the dialog that was
        // latest before a click makes the returned one the dialog that click opened.
        val asked = { before: android.app.Dialog? ->
            idleUntil { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
            ShadowDialog.getLatestDialog() as MaterialDialog
        }

        // not downloaded yet: the user is asked first; on Cancel nothing is fetched and the choice stays
        box(1).performClick()
        val ask = asked(ShadowDialog.getLatestDialog())
        // The question must contain an opening bracket followed by digits and a space.
        assertTrue(ask.contentView!!.text.toString(), ask.contentView!!.text.contains(Regex("\\(\\d+ ")))
        ask.getActionButton(DialogAction.NEGATIVE).performClick()
        list.rows()
        assertTrue(box(0).isChecked && !box(1).isChecked)
        // After Cancel, no request for the second translation's file may have reached the backend.
        assertTrue(BackendServer.requests().none { it.contains("plain.json") })

        box(1).performClick()
        // The cancelled dialog is passed as before, so the fresh question is the one accepted.
        asked(ask).getActionButton(DialogAction.POSITIVE).performClick()
        idleUntil { subname.text.toString() == "English (plain) (Second sample translation)" }
        list.rows()
        assertTrue(!box(0).isChecked && box(1).isChecked)
        // Row 0, no longer chosen, now shows its remove control.
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.item_koran_translation_remove).visibility)
        val sura = openSura(2).findViewById<RecyclerView>(R.id.ac_ayat_rv)
        assertEquals("1. Plain verse 2:1", sura.texts(R.id.item_ayat_translation_text).first())
    }

    @Test
    fun theDrawerListsTheMarkedAyatsAndOpensThemAndTheJuzes() {
        download()
        // Marks are set through the interactors before any screen opens: in sura 3's list the
        // second ayat becomes a favourite, the third is viewed, and the fourth gets a note through
        // a copy of the ayat. The drawer later shows "Ayah 2" and opens (3, 2), so list index 1 is
        // ayat 2.
        val ayats = AyatInteractor().getAyats(3).await()
        AyatInteractor().setFavorite(ayats[1].id, true).await()
        AyatInteractor().setViewed(ayats[2].id, true).await()
        NoteInteractor().saveNote(ayats[3].copy(note = "Read again")).await()
        // Sura 1 is opened, so the drawer must list marks made in another sura.
        val ayat = openSura(1)
        shadowOf(ayat).optionsMenu.performIdentifierAction(R.id.menu_koran_hamburger, 0)
        val drawer = ayat.mDrawer!!.recyclerView
        // Lays the drawer out again on each call and returns the first row with that name; first
        // throws if none matches.
        val row = { name: String -> drawer.rows(); (0 until drawer.childCount).map { drawer.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.material_drawer_name)?.text?.toString() == name } }
        val badge = { name: String -> row(name).findViewById<TextView>(R.id.material_drawer_badge).text.toString() }
        idleUntil { badge("Favourites") == "1" }
        assertEquals(listOf("1", "1"), listOf(badge("Viewed"), badge("Notes")))

        row("Favourites").performClick()
        drawer.rows()
        val favourite = drawer.texts(R.id.item_drawer_ayat_description)
        assertEquals(listOf("Ayah 2"), favourite)
        (0 until drawer.childCount).map { drawer.getChildAt(it) }.first { it.findViewById<View>(R.id.item_drawer_ayat_name) != null }.performClick()
        // The first ayat entry under Favourites must open sura 3 at ayat 2.
        var opened = shadowOf(ayat).nextStartedActivity.getParcelableExtra<KoranPosition>(AyatActivity.KEY_KORAN_POSITION)!!
        assertEquals(listOf(3, 2), listOf(opened.suraIndex, opened.ayatIndex))

        // The drawer is opened again before the Juz list is chosen.
        ayat.mDrawer!!.openDrawer()
        row("Juz").performClick()
        drawer.rows()
        (0 until drawer.childCount).map { drawer.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.item_drawer_juz_name)?.text?.toString() == "Juz 2" }.performClick()
        opened = shadowOf(ayat).nextStartedActivity.getParcelableExtra<KoranPosition>(AyatActivity.KEY_KORAN_POSITION)!!
        assertEquals(listOf(2, 142), listOf(opened.suraIndex, opened.ayatIndex))
    }


    @Test
    fun anotherArabicScriptIsDownloadedWhenChosen() {
        val settings = koranSettings()
        settings.findViewById<View>(R.id.settings_koran_container_arabic).performClick()
        idleUntil { settings.findViewById<RecyclerView>(R.id.settings_koran_arabic_recycler_view)?.adapter?.itemCount == 2 }
        val list = settings.findViewById<RecyclerView>(R.id.settings_koran_arabic_recycler_view)
        list.rows()
        val row = { name: String -> (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.item_koran_arabic_name).text.toString() == name } }
        assertEquals(View.VISIBLE, row("Arabic").findViewById<View>(R.id.item_koran_arabic_checked).visibility)
        // The dialog that was latest before the click, so the wait below accepts only one opened
        // by it.
        val before = ShadowDialog.getLatestDialog()
        row("Arabic (simple)").findViewById<View>(R.id.item_koran_arabic).performClick()
        idleUntil { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // After acceptance the subtitle must name the simple script, and the check marks then swap
        // between the two rows.
        idleUntil { settings.findViewById<TextView>(R.id.settings_koran_subname_arabic).text.toString() == "Simple script" }
        list.rows()
        assertEquals(View.VISIBLE, row("Arabic (simple)").findViewById<View>(R.id.item_koran_arabic_checked).visibility)
        assertEquals(View.VISIBLE, row("Arabic").findViewById<View>(R.id.item_koran_arabic_unchecked).visibility)
        val sura = openSura(2).findViewById<RecyclerView>(R.id.ac_ayat_rv)
        // A sura opened afterwards takes its Arabic text from the chosen script.
        assertEquals("Plain verse 2:1", sura.texts(R.id.item_ayat_arabic_text).first())
    }


    @Test
    fun aSelectedWordIsHighlightedAndTheDrawerListsIt() {
        download()
        val ayat = openSura(3)
        val list = ayat.findViewById<RecyclerView>(R.id.ac_ayat_rv)
        val translation = { (0 until list.childCount).map { list.getChildAt(it) }
                .first { it.findViewById<View>(R.id.item_ayat_translation_text) != null }.findViewById<TextView>(R.id.item_ayat_translation_text) }
        val text = translation()
        assertEquals("1. Sample verse 3:1", text.text.toString())
        text.requestFocus()
        // In "1. Sample verse 3:1", offsets 3 to 9 cover exactly "Sample": offset 0 is '1', 1 is
        // '.', 2 is a space, and six letters follow, the same word the span checked below must
        // cover.
        Selection.setSelection(text.text as Spannable, 3, 9)
        // The callback only lets the mode be created, and !! requires that a mode is returned; its
        // menu must still carry menu_ayat_highlight, because performing an id the menu lacks does
        // nothing and the wait below would then fail.
        val mode = text.startActionMode(object : android.view.ActionMode.Callback {
            override fun onCreateActionMode(mode: android.view.ActionMode, menu: Menu) = true
            override fun onPrepareActionMode(mode: android.view.ActionMode, menu: Menu) = false
            override fun onActionItemClicked(mode: android.view.ActionMode, item: MenuItem) = false
            override fun onDestroyActionMode(mode: android.view.ActionMode) {}
        })!!
        mode.menu.performIdentifierAction(R.id.menu_ayat_highlight, 0)

        // The as? cast and the 0 to 100 range let each poll accept text that is not yet a Spanned,
        // until a background span appears.
        idleUntil { list.rows(); (translation().text as? Spanned)?.getSpans(0, 100, BackgroundColorSpan::class.java)?.isNotEmpty() == true }
        val highlighted = translation().text as Spanned
        // single() requires exactly one background span in the text.
        val span = highlighted.getSpans(0, highlighted.length, BackgroundColorSpan::class.java).single()
        assertEquals("Sample", highlighted.subSequence(highlighted.getSpanStart(span), highlighted.getSpanEnd(span)).toString())
        val drawer = ayat.mDrawer!!.recyclerView
        drawer.rows()
        val highlights = (0 until drawer.childCount).map { drawer.getChildAt(it) }
                .first { it.findViewById<TextView>(R.id.material_drawer_name)?.text?.toString() == "Highlights" }
        // The highlighted word is counted once in the drawer's Highlights entry.
        assertEquals("1", highlights.findViewById<TextView>(R.id.material_drawer_badge).text.toString())
    }

}
