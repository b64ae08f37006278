/*
 * Drives the audio variant list. On create it fetches view-model variants and shows them. Checking
 * or loading a variant converts it with KoranVariantRepository.toStandartForm before passing it to
 * the interactor. All three chains run through RxUtils schedulers and are added to mSubscriptions.
 * Failures are only logged, so the view gets no call when one occurs.
 */
package com.syrera.habar.settings.koran.presenter

import android.os.Bundle
import android.util.Log
import com.syrera.habar.base.mvp.presenter.AbstractPresenter
import com.syrera.habar.database.repositories.KoranVariantRepository
import com.syrera.habar.settings.koran.interactor.SettingsKoranAudioInteractor
import com.syrera.habar.settings.koran.model.KoranVariantViewModel
import com.syrera.habar.settings.koran.view.ISettingsKoranAudioView
import com.syrera.habar.utils.RxUtils

class SettingsKoranAudioPresenter(val view: ISettingsKoranAudioView) : AbstractPresenter(), ISettingsKoranAudioPresenter {


    private val interactor = SettingsKoranAudioInteractor()

    override fun onCreate(args: Bundle?) {
        super.onCreate(args)
        val s = interactor.getAudioVariants()
                .compose(RxUtils.applySingleSchedulers<List<KoranVariantViewModel>>())
                .subscribe({ view.showVariants(it) }) { e -> Log.e(TAG, e.message, e) }
        mSubscriptions.add(s)
    }

    override fun onCheckVariant(koranVariant: KoranVariantViewModel) {
        // The Boolean from the interactor is ignored, so any successful result, true or false,
        // refreshes the checked state in the view.
        val s = interactor.checkKoranVariant(KoranVariantRepository.toStandartForm(koranVariant))
                .compose(RxUtils.applySingleSchedulers<Boolean>())
                .subscribe({ view.refreshChecked() }) { e -> Log.e(TAG, e.message, e) }
        mSubscriptions.add(s)
    }

    override fun onLoadedVariant(koranVariant: KoranVariantViewModel) {
        // On success the view is refreshed with the original view-model, not the converted form
        // sent to the interactor.
        val s = interactor.loadAndCheckKoranVariant(KoranVariantRepository.toStandartForm(koranVariant))
                .compose(RxUtils.applySingleSchedulers<Boolean>())
                .subscribe({ view.refreshLoaded(koranVariant) }) { e -> Log.e(TAG, e.message, e) }
        mSubscriptions.add(s)
    }

    companion object {

        val TAG = "#HABAR " + SettingsKoranAudioPresenter::class.java.simpleName
    }
}
