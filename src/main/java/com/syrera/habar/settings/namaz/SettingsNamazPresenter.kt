/*
 * Requests the friday postcard through the interactor on the schedulers from RxUtils and passes
 * the result to the view. A file starts the friday job, and any error removes the job and reports
 * a connection problem.
 */
package com.syrera.habar.settings.namaz

import android.util.Log
import com.syrera.habar.base.mvp.presenter.AbstractPresenter
import com.syrera.habar.utils.RxUtils

class SettingsNamazPresenter(val view: ISettingsNamazView) : AbstractPresenter(), ISettingsNamazPresenter {

    val interactor: SettingsNamazInteractor = SettingsNamazInteractor()

    override fun checkIsFridayPostcardUploaded() {
        // The subscription is kept in mSubscriptions along with the presenter's other
        // subscriptions.
        mSubscriptions.add(
                interactor.getPostcardFile()
                        .compose(RxUtils.applySingleSchedulers())
                        .subscribe(
                                { file -> view.initFridayJob(file) },
                                { e ->
                                    run {
                                        Log.e(TAG, e.message, e)
                                        // Every failure takes this path, including a missing
                                        // postcard URL, not only network errors.
                                        view.removeFridayJob()
                                        view.noConnectionError()
                                    }
                                }
                        )
        )
    }

    companion object {
        val TAG = "#HABAR " + SettingsNamazPresenter::class.java.simpleName
    }

}
