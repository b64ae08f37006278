/*
 * Builds a ReportModel from the screen's input and submits it, running the request on the IO
 * scheduler and delivering the outcome on the main thread. Success calls wasReported on the view;
 * any error calls errExternal and then logs the exception under TAG.
 */
package com.syrera.habar.lent.report.presenter

import android.util.Log
import com.syrera.habar.base.mvp.presenter.AbstractPresenter
import com.syrera.habar.lent.report.interactor.LentReportInteractor
import com.syrera.habar.lent.report.model.ReportModel
import com.syrera.habar.lent.report.view.IReportView
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class ReportPresenter (
        private val view: IReportView
) : AbstractPresenter(), IReportPresenter {
    companion object {
        val TAG = "#HABAR ${ReportPresenter::class.java.simpleName}"
    }

    /**
     * One interactor per presenter; it holds nothing but the API reference.
     */
    private val interactor = LentReportInteractor()

    override fun report(idPost: Int?, idComment: Int?, idViolator: Int, idReportReason: Int, note: String?) {
        interactor.report(ReportModel(idPost, idComment, idViolator, idReportReason, note))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { view.wasReported() },
                        { e ->
                            view.errExternal()
                            Log.e(TAG, e.message, e)
                        }
                )
    }
}
