/*
 * Minimal view contract for showing and hiding a blocking progress indicator.
 */
package com.syrera.habar.base.mvp.view

interface IView {

    fun showProgress()

    fun hideProgress()
}
