/*
 * Works out whether the default Koran variants are in place and reports the outcome to the view.
 * With no variants it reports them as not loaded, and also reports no connection when offline.
 * Otherwise it asks whether all defaults are loaded and, if so, fetches the checked variants. A
 * non-empty list goes to defaultsLoaded and an empty one to defaultsNotLoaded. loadAllDefaults
 * downloads the defaults and then reports through the same path. Every subscription is added to
 * mSubscriptions.
 */
package com.syrera.habar.settings.koran.presenter

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.syrera.habar.base.mvp.presenter.AbstractPresenter
import com.syrera.habar.rest.models.KoranVariant
import com.syrera.habar.settings.koran.interactor.SettingsKoranInteractor
import com.syrera.habar.settings.koran.view.ISettingsKoranView
import com.syrera.habar.utils.NetworkConnectivityManager
import com.syrera.habar.utils.RxUtils
import rx.Single
import java.util.NoSuchElementException

class SettingsKoranPresenter(val view: ISettingsKoranView) : AbstractPresenter(), ISettingsKoranPresenter {

    private val interactor = SettingsKoranInteractor()

    override fun onCreate(args: Bundle?) {
        super.onCreate(args)
        // Loading starts as soon as the presenter is created. initLoading is also exposed through
        // the interface, so it can be called again later.
        initLoading()
    }

    override fun initLoading() {
        val s = interactor.getKoranVariants()
                .flatMap { koranVariants ->
                    if (koranVariants.isEmpty()) {
                        Log.d(TAG, "koranVariants empty")
                        // The view call is posted to the main looper rather than made directly,
                        // because this step runs inside the chain, not in the subscriber.
                        if (!NetworkConnectivityManager.isConnected()) Handler(Looper.getMainLooper()).post { view.noInternetConnection() }
                        // Emitting false skips the defaults check, and the next step then yields
                        // an empty list, so the subscriber calls defaultsNotLoaded. When offline,
                        // the view therefore gets both noInternetConnection and defaultsNotLoaded.
                        return@flatMap Single.just(false)
                    } else return@flatMap interactor.isAllDefaultsLoaded()
                }.flatMap { isDefaultsLoaded ->
                    Log.d(TAG, "is all defaults loaded after initial loading = $isDefaultsLoaded")
                    if (isDefaultsLoaded) interactor.getCheckedKoranVariants()
                    else Single.just<List<KoranVariant>>(listOf())
                }.compose(RxUtils.applySingleSchedulers())
                .subscribe({ koranVariants ->
                    if (!koranVariants.isEmpty()) view.defaultsLoaded(koranVariants)
                    else view.defaultsNotLoaded()
                }){ e ->
                    Log.e(TAG, "!" + e.message, e)
                    // Any error in the chain, whatever its type, is reported to the view as a
                    // missing connection.
                    view.noInternetConnection()
                }
        mSubscriptions.add(s)
    }

    override fun loadAllDefaults() {
        val s = interactor.loadAllDefaults()
                .compose(RxUtils.applySingleSchedulers())
                .flatMap { isLoaded ->
                    Log.d(TAG, "all defaults loaded " + isLoaded)
                    if (isLoaded) interactor.getCheckedKoranVariants()
                    else Single.just<List<KoranVariant>>(listOf())
                }
                .subscribe({ koranVariants ->
                    if (!koranVariants.isEmpty()) view.defaultsLoaded(koranVariants)
                    else view.defaultsNotLoaded()
                }) { e ->
                    if (e is NoSuchElementException) {
                        Log.e(TAG, "NoSuchElementException " + e.message, e)
                        view.defaultsNotLoaded()
                    } else {
                        Log.e(TAG, e.javaClass.simpleName + " -" + e.message, e)
                        view.noInternetConnection()
                    }
                }
        mSubscriptions.add(s)
    }

    override fun getNeedLoadSize() {
        // The size is passed to view.needLoad as it is. Errors are only logged, so the view gets
        // no call on failure.
        val s = interactor.getNeedLoadSize()
                .compose(RxUtils.applySingleSchedulers())
                .subscribe({ this.view.needLoad(it) }) { e -> Log.e(TAG, "!!!" + e.message, e) }
        mSubscriptions.add(s)
    }

    companion object {

        val TAG = "#HABAR " + SettingsKoranPresenter::class.java.simpleName
    }
}
