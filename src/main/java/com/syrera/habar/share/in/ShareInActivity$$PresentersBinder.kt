/*
 * Tells the MVP library how ShareInActivity gets its presenter. It declares one field, named
 * presenter, local and without a tag. providePresenter creates the presenter from the activity's
 * intent, and bind assigns it back to the activity.
 */
package com.syrera.habar.share.`in`

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.PresenterBinder
import com.arellomobile.mvp.presenter.PresenterField
import com.arellomobile.mvp.presenter.PresenterType

class `ShareInActivity$$PresentersBinder` : PresenterBinder<ShareInActivity>() {
    override fun getPresenterFields(): MutableList<PresenterField<ShareInActivity>> {
        val fields = ArrayList<PresenterField<ShareInActivity>>()
        // The activity has just this one presenter field; a new list and a new binder are made on
        // each call.
        fields.add(presenterBinder())
        return fields
    }

    inner class presenterBinder : PresenterField<ShareInActivity>(
            "presenter", PresenterType.LOCAL, null, ShareInPresenter::class.java) {

        override fun bind(target: ShareInActivity, presenter: MvpPresenter<*>) {
            // The cast matches the ShareInPresenter class this field declares to the library.
            target.presenter = presenter as ShareInPresenter
        }

        override fun providePresenter(delegateActivity: ShareInActivity): MvpPresenter<*> {
            // The presenter reads what was shared from the intent that started the activity.
            return ShareInPresenter(delegateActivity.intent)
        }
    }
}
