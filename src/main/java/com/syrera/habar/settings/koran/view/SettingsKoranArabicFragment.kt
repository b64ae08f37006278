/*
 * Lists Arabic Quran variants and drives loading one of them through the presenter. The presenter
 * is created at construction, before any view exists. initViews then hands it to the adapter, so
 * item actions go straight to it. When the presenter reports that a variant must be downloaded, a
 * confirmation dialog either starts the load with progress shown, or refreshes the list and hides
 * progress.
 */
package com.syrera.habar.settings.koran.view

import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager

import com.afollestad.materialdialogs.MaterialDialog
import com.syrera.habar.R
import com.syrera.habar.base.mvp.view.PresenterFragment
import com.syrera.habar.rest.models.KoranVariant
import com.syrera.habar.settings.koran.presenter.ISettingsKoranArabicPresenter
import com.syrera.habar.settings.koran.presenter.SettingsKoranArabicPresenter
import com.syrera.habar.settings.koran.view.adapter.SettingsKoranArabicAdapter
import kotlinx.android.synthetic.main.fragment_settings_koran_arabic.view.*

class SettingsKoranArabicFragment: PresenterFragment<ISettingsKoranArabicPresenter>(), ISettingsKoranArabicView {

    companion object {
        val TAG = "#HABAR " + SettingsKoranArabicFragment::class.java.simpleName

        fun newInstance() = SettingsKoranArabicFragment()
    }

    private var mAdapter: SettingsKoranArabicAdapter? = null

    init {
        presenter = SettingsKoranArabicPresenter(this)
    }

    // Does nothing if initViews has not yet created the adapter.
    override fun showVariants(list: List<KoranVariant>) {
        mAdapter?.swap(list)
    }

    override fun needLoadVariant(koranVariant: KoranVariant) {
        hideProgress()
        // The size is shown as given: for example, 1500 yields the question text, then "(1500 ",
        // the KB label and ")".
        val content = getString(R.string.QuranQuestionLoadArabic) + " (" + koranVariant.size + " " + getString(R.string.SizeKBText) + ")"
        // Skipped when the fragment is detached, so the progress hidden above stays hidden.
        activity?.let {
            // cancelable(false) forces a choice between the two buttons, because back presses and
            // outside taps do not close the dialog.
            MaterialDialog.Builder(it).content(content)
                    .positiveText(R.string.Load)
                    .negativeText(R.string.CancelTitle)
                    .cancelable(false)
                    .onPositive { _, _ ->
                        showProgress()
                        // In this class, progress is hidden again only by refresh or by a later
                        // needLoadVariant call.
                        presenter.loadAndCheckVariant(koranVariant)
                    }
                    .onNegative { dialog, _ -> refresh(); dialog.dismiss() }
                    .show()
        }
    }

    // Also serves as the negative-button path, so cancelling the dialog both redraws the list and
    // clears progress.
    override fun refresh() {
        mAdapter?.refresh()
        hideProgress()
    }

    override fun getLayout(): Int = R.layout.fragment_settings_koran_arabic

    override fun initViews() {
        activity?.let {
            (it as AppCompatActivity).supportActionBar?.title = it.getString(R.string.KoranSettingsArabic)
        }
        mAdapter = SettingsKoranArabicAdapter(presenter)
        view!!.settings_koran_arabic_recycler_view.adapter = mAdapter
        view!!.settings_koran_arabic_recycler_view.layoutManager = LinearLayoutManager(context)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Restores the parent screen title that initViews replaced.
        activity?.let {
            (it as AppCompatActivity).supportActionBar?.title = it.getString(R.string.ProfileKoran)
        }
    }
}
