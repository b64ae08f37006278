package com.syrera.habar.koran

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import com.syrera.habar.R
import com.syrera.habar.StandIns
import com.syrera.habar.await
import com.syrera.habar.idleUntil
import com.syrera.habar.koran.mvp.view.AyatActivity
import com.syrera.habar.koran.mvp.view.NoteActivity
import com.syrera.habar.koran.mvp.view.SuraActivity
import com.syrera.habar.settings.SettingsActivity
import com.syrera.habar.settings.koran.interactor.SettingsKoranInteractor
import com.syrera.habar.utils.SharedPrefsHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** The Koran (jobs.md §13): its texts downloaded from the backend stand-in, the sura list, a sura and search. */
@RunWith(RobolectricTestRunner::class)
class KoranTest {

    @get:Rule
    val standIns = StandIns()

    private val app = RuntimeEnvironment.getApplication()

    /** The list's rows laid out, after its fades have run. */
    private fun RecyclerView.rows(): Int {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        measure(0, 0); layout(0, 0, 480, 4000)
        return childCount
    }

    private fun RecyclerView.texts(id: Int) = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

    /** The texts downloaded as the settings screen does it. */
    private fun download() {
        val interactor = SettingsKoranInteractor()
        interactor.getKoranVariants().await()
        assertTrue(interactor.loadAllDefaults().await())
    }

    @Test
    fun theFirstOpenLeadsToTheDownloadThenTheSuraListOpensASura() {
        val user = QBUsers.signUpSignInTask(QBUser("alice", "secret12").apply { fullName = "Alice" }).perform()
        SharedPrefsHelper.getInstance().saveQbUser(user.apply { password = "secret12" })
        val sura = Robolectric.buildActivity(SuraActivity::class.java, Intent(app, SuraActivity::class.java)).setup().get()
        idleUntil { ShadowDialog.getLatestDialog() is MaterialDialog }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        val toSettings = shadowOf(sura).nextStartedActivityForResult
        assertTrue(toSettings.intent.getBooleanExtra(SettingsActivity.KEY_OPEN_ON_KORAN, false))

        val settings = Robolectric.buildActivity(SettingsActivity::class.java, toSettings.intent).setup().get()
        idleUntil { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.let { it.isShowing && it !== ShadowDialog.getShownDialogs().first() } == true }
        val ask = ShadowDialog.getLatestDialog() as MaterialDialog
        assertTrue(ask.contentView!!.text.toString(), ask.contentView!!.text.contains(Regex("\\d+")))
        ask.getActionButton(DialogAction.POSITIVE).performClick()
        idleUntil { settings.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)

        shadowOf(sura).receiveResult(toSettings.intent, Activity.RESULT_OK, null)
        val list = sura.findViewById<RecyclerView>(R.id.ac_sura_rv)
        idleUntil { list.adapter!!.itemCount == 114 }
        list.rows()
        assertEquals("Sura 2", list.texts(R.id.item_sura_name)[1])
        assertEquals("Chapter 2 (5)", list.texts(R.id.item_sura_subame)[1])
        list.getChildAt(1).findViewById<android.view.View>(R.id.item_sura).performClick()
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
        val row = { (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<View>(R.id.item_ayat_menu_viewed) != null } }
        assertEquals(View.GONE, row().findViewById<View>(R.id.item_ayat_viewed).visibility)
        row().findViewById<View>(R.id.item_ayat_menu_viewed).performClick()
        idleUntil { list.rows(); row().findViewById<View>(R.id.item_ayat_viewed).visibility == View.VISIBLE }
        row().findViewById<View>(R.id.item_ayat_menu_favorite).performClick()
        idleUntil { list.rows(); row().findViewById<View>(R.id.item_ayat_favorite).visibility == View.VISIBLE }
        row().findViewById<View>(R.id.item_ayat_menu_notes).performClick()
        val toNote = shadowOf(ayat).nextStartedActivity
        val note = Robolectric.buildActivity(NoteActivity::class.java, toNote).setup().get()
        note.findViewById<EditText>(R.id.ac_note_text).setText("Read again")
        shadowOf(note).clickMenuItem(R.id.menu_koran_note_done)
        idleUntil { note.isFinishing }
        val reopened = Robolectric.buildActivity(NoteActivity::class.java, toNote).setup().get()
        idleUntil { reopened.findViewById<EditText>(R.id.ac_note_text).text.toString() == "Read again" }
    }

    @Test
    fun searchFindsTheAyatsFromThreeCharactersAtMostFifty() {
        download()
        val controller = Robolectric.buildActivity(SuraActivity::class.java, Intent(app, SuraActivity::class.java)).setup()
        val results = controller.get().findViewById<RecyclerView>(R.id.ac_sura_search_rv)
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "verse 2:"))
        idleUntil { results.adapter!!.itemCount > 0 }
        assertEquals(5, results.adapter!!.itemCount)
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "verse"))
        idleUntil { results.adapter!!.itemCount != 5 }
        assertEquals(50, results.adapter!!.itemCount)
    }

    @Test
    fun withoutTheTextsTheKoranClosesWhenTheDownloadIsRefused() {
        val cancel = Robolectric.buildActivity(SuraActivity::class.java, Intent(app, SuraActivity::class.java)).setup().get()
        idleUntil { ShadowDialog.getLatestDialog() is MaterialDialog }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.NEGATIVE).performClick()
        assertTrue(cancel.isFinishing)
        // Back from the settings without the texts (cancelled there) also closes it.
        val back = Robolectric.buildActivity(SuraActivity::class.java, Intent(app, SuraActivity::class.java)).setup().get()
        idleUntil { (ShadowDialog.getLatestDialog() as MaterialDialog).isShowing }
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        shadowOf(back).receiveResult(shadowOf(back).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(back.isFinishing)
    }
}
