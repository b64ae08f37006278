/*
 * Callbacks the report presenter uses to tell the screen the outcome.
 */
package com.syrera.habar.lent.report.view

import com.syrera.habar.base.mvp.view.IView

interface IReportView: IView {
    fun wasReported()
    fun errExternal()
}
