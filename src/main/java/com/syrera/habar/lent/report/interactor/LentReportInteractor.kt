/*
 * Sends a report through the shared lent API, keeping only success or failure as a Completable.
 */
package com.syrera.habar.lent.report.interactor

import com.syrera.habar.lent.report.model.ReportModel
import com.syrera.habar.rest.services.LentService
import rx.Completable

class LentReportInteractor {
    private val api = LentService.lentApi

    fun report(reportModel: ReportModel): Completable = api.report(reportModel).toCompletable()
}
