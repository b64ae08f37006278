/*
 * Screen for editing the note on a single ayat. It reads the ayat and the sura index from the
 * launching intent's extras. initViews asks the presenter for the stored note, which comes back
 * through bindNote. The done menu item sends the presenter a copy of the ayat that carries the
 * edited text. The presenter then calls noteSaved, which shows a toast, logs an analytics event
 * and closes the screen.
 */
package com.syrera.habar.koran.mvp.view

import android.app.Activity
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import com.syrera.habar.R
import com.syrera.habar.base.mvp.view.PresenterActivity
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.extensions.BundleExtractorDelegate
import com.syrera.habar.extensions.hideKeyboard
import com.syrera.habar.koran.mvp.model.AyatViewModel
import com.syrera.habar.koran.mvp.presenter.INotePresenter
import com.syrera.habar.koran.mvp.presenter.NotePresenter
import com.syrera.habar.utils.Toaster

import kotlinx.android.synthetic.main.activity_note.*

import kotlin.reflect.KProperty

import org.json.JSONObject

class NoteActivity : PresenterActivity<INotePresenter>(), INoteView {
    /**
     * Set in onCreateOptionsMenu and compared in onOptionsItemSelected; it stays null until the
     * menu is inflated.
     */
    private var mDoneItem: MenuItem? = null

    // Values are read from the launching intent's extras
    private val ayat: AyatViewModel by BundleExtractorDelegate { thisRef: Activity, _: KProperty<*> ->
        val value = thisRef.intent?.extras?.get(KEY_AYAT)
        // An extra of the wrong type fails here with a clear message. A missing extra gets past
        // this check as null, but the cast below then fails, so the extra is required.
        if (value != null && value !is AyatViewModel)
            throw ClassCastException("Property for $KEY_AYAT has different class type")
        value as AyatViewModel
    }
    private val suraIndex: Int by BundleExtractorDelegate { thisRef: Activity, _: KProperty<*> ->
        val value = thisRef.intent?.extras?.get(KEY_SURA_INDEX)
        // Same checks as for the ayat: a wrong type throws here, and a missing value fails at the
        // Int cast.
        if (value != null && value !is Int)
            throw ClassCastException("Property for $KEY_SURA_INDEX has different class type")
        value as Int
    }
    override fun getResId(): Int
        = R.layout.activity_note

    init {
        // The presenter is created at construction, so it is ready before initViews calls it.
        presenter = NotePresenter(this)
    }

    override fun initViews() {
        super.initViews()
        // The result does not come back from this call; the note arrives later through bindNote.
        presenter.getNote(ayat.id)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        outState?.putParcelable(KEY_AYAT, ayat)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_koran_note, menu)
        mDoneItem = menu.findItem(R.id.menu_koran_note_done)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Only the done item saves. copy keeps every other field of the ayat and swaps in the text
        // now in the editor.
        if (mDoneItem != null && id == mDoneItem?.itemId)
            presenter.saveNote(ayat.copy(note = ac_note_text.text.toString()))

        // The keyboard is hidden before the screen goes back, so it does not stay open over the
        // previous screen.
        if (item.itemId == android.R.id.home) {
            hideKeyboard()
            onBackPressed()
        }

        return super.onOptionsItemSelected(item)
    }

    override fun bindNote(note: String) {
        ac_note_text.setText(note)
        // Puts the cursor after the last character, so a 12-character note gets selection 12 and
        // typing continues at its end.
        ac_note_text.setSelection(note.length)
    }

    override fun noteSaved() {
        Toaster.shortToast(getString(R.string.NoteSaved))
        val jsonPlayerSettings = JSONObject()
        // The analytics payload holds the sura index and the ayat index under the keys written
        // here.
        jsonPlayerSettings.put("Сура", suraIndex)
        jsonPlayerSettings.put("Аят", ayat.index)
        AnalyticsService.logEvent(AnalyticsService.Companion.EventsNames.KORAN_WRITTEN_NOTE.eventName, jsonPlayerSettings)
        hideKeyboard()
        // The screen closes only after the presenter confirms the save, not when done is tapped.
        finish()
    }

    companion object {
        val TAG = "#HABAR " + NoteActivity::class.java.simpleName

        /**
         * The same key names the ayat in the intent extras and in the saved state bundle.
         */
        const val KEY_AYAT = "KEY_AYAT"
        const val KEY_SURA_INDEX = "KEY_SURA_INDEX"
    }
}
