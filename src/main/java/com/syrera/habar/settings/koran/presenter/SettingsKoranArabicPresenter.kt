/*
 * Lets the user pick the Arabic Koran variant. On create it lists the variants from the
 * interactor. Checking a variant either stores it as the chosen one or, when it is not yet loaded
 * or the lookup fails, calls view.needLoadVariant. loadAndCheckVariant loads through the
 * interactor and, on success, posts a KoranVariantChangedEvent on the default EventBus and
 * refreshes the view. Errors are logged under TAG, and the user sees nothing beyond the load
 * prompt.
 */
package com.syrera.habar.settings.koran.presenter

import android.os.Bundle
import android.util.Log
import com.syrera.habar.base.mvp.presenter.AbstractPresenter
import com.syrera.habar.rest.models.KoranVariant
import com.syrera.habar.settings.koran.KoranVariantChangedEvent
import com.syrera.habar.settings.koran.interactor.SettingsKoranArabicInteractor
import com.syrera.habar.settings.koran.view.ISettingsKoranArabicView
import com.syrera.habar.utils.RxUtils
import com.pixplicity.easyprefs.library.Prefs
import org.greenrobot.eventbus.EventBus

class SettingsKoranArabicPresenter(val view: ISettingsKoranArabicView) : AbstractPresenter(),
        ISettingsKoranArabicPresenter {

    private val interactor = SettingsKoranArabicInteractor()

    override fun onCreate(args: Bundle?) {
        super.onCreate(args)
        interactor.getArabicVariants()
                .subscribe({ variants ->
                    view.showVariants(variants)
                }, { e -> Log.e(TAG, e.message, e) })
    }

    override fun onCheckVariant(koranVariant: KoranVariant) {
        interactor.isLoadedKoranVariant(koranVariant.id)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({ isLoaded ->
                    if (isLoaded) {
                        // Only a variant that is already loaded is stored as the chosen one, by
                        // its id under this key.
                        Prefs.putInt("KEY_CHECKED_ARABIAN_VARIANT", koranVariant.id)
                        view.refresh()
                        EventBus.getDefault().post(KoranVariantChangedEvent(koranVariant))
                    } else {
                        view.needLoadVariant(koranVariant)
                    }
                }, { e ->
                    view.needLoadVariant(koranVariant)
                    // An error in the lookup is treated like a missing variant, so the user is
                    // still offered the download.
                    Log.e(TAG, e.message, e)
                })
    }

    override fun loadAndCheckVariant(koranVariant: KoranVariant) {
        interactor.loadAndCheckKoranVariant(koranVariant)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({ isLoaded ->
                    if (isLoaded) {
                        // Unlike onCheckVariant, nothing is written to Prefs here, and the event
                        // is posted before the refresh rather than after it.
                        EventBus.getDefault().post(KoranVariantChangedEvent(koranVariant))
                        view.refresh()
                    } else view.needLoadVariant(koranVariant)
                }, { e ->
                    view.needLoadVariant(koranVariant)
                    Log.e(TAG, e.message, e)
                })

    }

    companion object {

        val TAG = "#HABAR " + SettingsKoranArabicPresenter::class.java.simpleName
    }
}
