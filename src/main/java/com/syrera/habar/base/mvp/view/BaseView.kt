package com.syrera.habar.base.mvp.view

import com.arellomobile.mvp.MvpView

interface BaseView: MvpView {

    /**
     * Вывод прогресса поверх всего.
     * @param isVisible Видимость прогресса.
     */
    fun setLoadingVisible(isVisible: Boolean)

    fun showMessage(message: String)

    /**
     * throwable may be null, and implementations must accept that.
     */
    fun dispatchException(throwable: Throwable?)

}
