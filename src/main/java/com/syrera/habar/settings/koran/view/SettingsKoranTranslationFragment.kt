/*
 * Shows two selectable lists of Koran variants, translations and transliterations, each in its own
 * RecyclerView with its own adapter and a different key string, and both adapters share the
 * presenter. The presenter pushes data in through showTranslations and showTranslits. When a
 * chosen variant still has to be downloaded, it calls needLoadVariant, which asks the user to
 * confirm. Confirming hands the variant back to loadAndCheckVariant. Declining, refreshing and
 * removing a variant each update both adapters and hide the progress indicator.
 */
package com.syrera.habar.settings.koran.view

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.afollestad.materialdialogs.MaterialDialog
import com.syrera.habar.R
import com.syrera.habar.base.mvp.view.PresenterFragment
import com.syrera.habar.database.repositories.KoranVariantRepository
import com.syrera.habar.rest.models.KoranVariant
import com.syrera.habar.settings.koran.model.KoranVariantViewModel
import com.syrera.habar.settings.koran.presenter.ISettingsKoranTranslationPresenter
import com.syrera.habar.settings.koran.presenter.SettingsKoranTranslationPresenter
import com.syrera.habar.settings.koran.view.adapter.SettingsKoranTranslationAdapter

class SettingsKoranTranslationFragment : PresenterFragment<ISettingsKoranTranslationPresenter>(), ISettingsKoranTranslationView {

    //fields
    private var mTranslationAdapter: SettingsKoranTranslationAdapter? = null
    private var mTranslitAdapter: SettingsKoranTranslationAdapter? = null

    //lifecycle
    init {
        // The presenter is built at construction, so it already exists when initViews hands it to
        // the adapters.
        presenter = SettingsKoranTranslationPresenter(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings_koran_translation, container, false)
    }

    override fun initViews() {
        activity?.let {
            (activity as AppCompatActivity).supportActionBar?.setTitle(it.getString(R.string.KoranSettingsTranslations))
        }
        //Translation list
        mTranslationAdapter = SettingsKoranTranslationAdapter("KEY_CHECKED_TRANSLATE_VARIANT", presenter)
        // The non-null assertion means initViews must run only after onCreateView has returned the
        // inflated layout.
        view!!.findViewById<RecyclerView>(R.id.settings_koran_translation_recycler_view).adapter = mTranslationAdapter
        view!!.findViewById<RecyclerView>(R.id.settings_koran_translation_recycler_view).layoutManager = LinearLayoutManager(context)
        //Translit list
        mTranslitAdapter = SettingsKoranTranslationAdapter("KEY_CHECKED_TRANSLIT_VARIANT", presenter)
        view!!.findViewById<RecyclerView>(R.id.settings_koran_translit_recycler_view).adapter = mTranslitAdapter
        view!!.findViewById<RecyclerView>(R.id.settings_koran_translit_recycler_view).layoutManager = LinearLayoutManager(context)
    }

    //interface
    override fun showTranslations(translations: List<KoranVariantViewModel>) {
        // If this arrives before initViews has created the adapter, the safe call does nothing and
        // the list is dropped.
        mTranslationAdapter?.swap(translations)
    }

    override fun showTranslits(translits: List<KoranVariantViewModel>) {
        mTranslitAdapter?.swap(translits)
    }

    override fun needLoadVariant(koranVariant: KoranVariant) {
        // Progress is hidden before the dialog, so it does not stay visible behind the question.
        hideProgress()
        // Any type other than TRANSLATION gets the transliteration question.
        var content =
            if (koranVariant.type == KoranVariantRepository.Companion.Types.TRANSLATION.type) {
                getString(R.string.QuranQuestionLoadTranslation)
            } else {
                getString(R.string.QuranQuestionLoadTranslit)
            }
        // The size is shown as given with the KB label appended, so a size of 120 makes the text
        // end in " (120 " plus that label and ")".
        content = content + " (${koranVariant.size} ${getString(R.string.SizeKBText)})"
        activity?.let {
            // The dialog is shown only while the fragment is attached to an activity.
            MaterialDialog.Builder(it)
                .content(content)
                .positiveText(R.string.Load)
                .negativeText(R.string.CancelTitle)
                .cancelable(false)
                .onPositive{ _, _ ->
                    showProgress()
                    presenter.loadAndCheckVariant(koranVariant)
                }
                .onNegative{ dialog, _ ->
                    refresh()
                    dialog.dismiss()
                }
                .show()
        }
    }

    override fun refresh() {
        mTranslitAdapter?.refresh()
        mTranslationAdapter?.refresh()
        hideProgress()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Leaving this screen puts back the parent screen's action bar title.
        activity?.let {
            (activity as AppCompatActivity).supportActionBar?.setTitle(it.getString(R.string.ProfileKoran))
        }
    }

    override fun onKoranVariantRemoved(idKoranVariant: Int) {
        // The id goes to both adapters because this method does not know which list holds the
        // variant.
        mTranslitAdapter?.itemRemoved(idKoranVariant)
        mTranslationAdapter?.itemRemoved(idKoranVariant)
        hideProgress()
    }

    companion object {
        val TAG = "#HABAR ${SettingsKoranTranslationFragment::class.java.simpleName}"

        fun newInstance(): SettingsKoranTranslationFragment {
            return SettingsKoranTranslationFragment()
        }
    }
}
