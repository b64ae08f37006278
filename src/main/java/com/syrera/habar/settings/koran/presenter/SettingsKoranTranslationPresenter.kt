/*
 * Presents the lists of translation and transliteration variants and handles choosing, loading and
 * removing one. onCreate starts two independent requests through the interactor, so either list
 * may reach the view first. A chosen variant is stored only once the interactor reports it as
 * loaded; otherwise the view is told it must be loaded. loadAndCheckVariant handles loading and
 * re-checking a variant. Every subscription is added to mSubscriptions from the base presenter.
 */
package com.syrera.habar.settings.koran.presenter

import android.os.Bundle
import android.util.Log
import com.syrera.habar.base.mvp.presenter.AbstractPresenter
import com.syrera.habar.rest.models.KoranVariant
import com.syrera.habar.settings.koran.KoranVariantChangedEvent
import com.syrera.habar.settings.koran.interactor.SettingsKoranTranslationInteractor
import com.syrera.habar.settings.koran.model.KoranVariantViewModel
import com.syrera.habar.settings.koran.view.ISettingsKoranTranslationView
import com.syrera.habar.utils.RxUtils
import com.pixplicity.easyprefs.library.Prefs
import org.greenrobot.eventbus.EventBus

class SettingsKoranTranslationPresenter(
    private val view: ISettingsKoranTranslationView
): AbstractPresenter(), ISettingsKoranTranslationPresenter {
    companion object {
        val TAG = "#HABAR ${SettingsKoranTranslationPresenter::class.java.simpleName}"
    }

    /**
     * Each presenter makes its own interactor rather than receiving one, so every data call in
     * this class goes through this instance.
     */
    private val interactor = SettingsKoranTranslationInteractor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A failure here is only logged at debug level, so the view is never told and keeps
        // whatever it showed before.
        mSubscriptions.add(
            interactor.getTranslationVariants()
                .compose(RxUtils.applySingleSchedulers())
                .subscribe(
                    { variants ->
                        view.showTranslations(variants)
                    },
                    { t ->
                        Log.d(TAG, t.message, t)
                    }
                )
        )

        mSubscriptions.add(
            interactor.getTranslitVariants()
                .compose(RxUtils.applySingleSchedulers())
                .subscribe(
                    { variants ->
                        view.showTranslits(variants)
                    },
                    { t ->
                        Log.d(TAG, t.message, t)
                    }
                )
        )
    }

    /**
     * The caller picks prefsKey, so one method serves both the translation and the transliteration
     * choice. The stored value is the variant id, not its position in the list.
     */
    override fun onCheckVariant(koranVariant: KoranVariant, prefsKey: String) {
        mSubscriptions.add(
            interactor.isLoadedKoranVariant(koranVariant.id)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe(
                    {
                        // The id is saved first, so it is already stored when the view refreshes
                        // and the event goes out.
                        if (it) {
                            Prefs.putInt(prefsKey, koranVariant.id)
                            view.refresh()
                            EventBus.getDefault().post(
                                KoranVariantChangedEvent(koranVariant)
                            )
                        } else {
                            view.needLoadVariant(koranVariant)
                        }
                    },
                    {
                        // A failed check is handled like a variant that is not loaded: the view is
                        // asked to load it, and the error is also logged.
                        view.needLoadVariant(koranVariant)
                        Log.e(TAG, it.message, it)
                    }
                )
        )
    }

    override fun onRemoveVariant(idKoranVariant: Int) {
        view.showProgress()
        mSubscriptions.add(
            interactor.removeKoranVariant(idKoranVariant)
            .compose(RxUtils.applySingleSchedulers())
            .subscribe( {
                view.onKoranVariantRemoved(idKoranVariant)
            }) {
                // On failure, the progress indicator shown above is hidden and the error is
                // logged. The view gets no removal callback, so the variant stays in its list.
                view.hideProgress()
                Log.e(TAG, it.message, it)
            }
        )
    }

    override fun loadAndCheckVariant(koranVariant: KoranVariant) {
        mSubscriptions.add(
            interactor.loadAndCheckKoranVariant(koranVariant)
            .compose(RxUtils.applySingleSchedulers())
            .subscribe( {
                // A successful load posts the change event and refreshes the view but writes
                // nothing to Prefs. In this class, only onCheckVariant stores the chosen id.
                if (it) {
                    EventBus.getDefault().post(
                        KoranVariantChangedEvent(koranVariant)
                    )
                    view.refresh()
                } else {
                    view.needLoadVariant(koranVariant)
                }
            }) {
                view.needLoadVariant(koranVariant)
                Log.e(TAG, it.message, it)
            }
        )
    }
}
