/*
 * Presenter contract for submitting a complaint about a post or comment.
 */
package com.syrera.habar.lent.report.presenter

import com.syrera.habar.base.mvp.presenter.IPresenter

interface IReportPresenter : IPresenter {
    fun report(idPost: Int?, idComment: Int?, idViolator: Int, idReportReason: Int, note: String?)
}
