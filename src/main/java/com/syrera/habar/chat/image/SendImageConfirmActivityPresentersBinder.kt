/*
 * Connects the activity's presenter field to the MVP library. The library gets the field list from
 * getPresenterFields, creates the presenter through providePresenter, then assigns it with bind.
 */
package com.syrera.habar.chat.image

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.PresenterBinder
import com.arellomobile.mvp.presenter.PresenterField
import com.arellomobile.mvp.presenter.PresenterType

/**
 * MVP binding utility class
 */

class `SendImageConfirmActivity$$PresentersBinder` : PresenterBinder<SendImageConfirmActivity>() {
    /**
     * Binder for field: SendImageConfirmActivity.presenter with type: PresenterType.LOCAL
     */
    inner class presenterBinder : PresenterField<SendImageConfirmActivity>("presenter", PresenterType.LOCAL, null, SendImageConfirmPresenter::class.java) {
        override fun bind(target: SendImageConfirmActivity, presenter: MvpPresenter<*>?) {
            target.presenter = presenter as SendImageConfirmPresenter
        }

        /**
         * The presenter comes from the activity's own factory, so it is built from the files in
         * that activity's intent.
         */
        override fun providePresenter(delegateTag: SendImageConfirmActivity): MvpPresenter<*> = delegateTag.providePresenter()
    }

    /**
     * The activity has one presenter field, so the list holds exactly one binder.
     */
    override fun getPresenterFields(): MutableList<PresenterField<SendImageConfirmActivity>> {
        val fields = ArrayList<PresenterField<SendImageConfirmActivity>>()
        fields += presenterBinder()
        return fields
    }
}
