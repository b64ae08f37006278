/*
 * A hand-written Moxy presenter binder for UserFilterActivity that declares a single LOCAL
 * presenter field with a null tag. Moxy calls providePresenter to build a new UserFilterPresenter,
 * then bind to store it in the activity's lateinit field.
 */
package com.syrera.habar.location.user_filter

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.PresenterBinder
import com.arellomobile.mvp.presenter.PresenterField
import com.arellomobile.mvp.presenter.PresenterType

import java.util.ArrayList

// Moxy finds this binder by its class name
class `UserFilterActivity$$PresentersBinder` : PresenterBinder<UserFilterActivity>() {

    inner class presenterBinder : PresenterField<UserFilterActivity>(
            "presenter", PresenterType.LOCAL, null, UserFilterPresenter::class.java) {
        /**
         * The unchecked cast throws a ClassCastException if Moxy hands over any other presenter
         * type.
         */
        override fun bind(target: UserFilterActivity, presenter: MvpPresenter<*>) {  target.presenter = presenter as UserFilterPresenter }
        override fun providePresenter(delegated: UserFilterActivity): MvpPresenter<*>  = UserFilterPresenter()
    }

    override fun getPresenterFields(): List<PresenterField<UserFilterActivity>> {
        val presenters = ArrayList<PresenterField<UserFilterActivity>>()
        presenters.add(presenterBinder())
        return presenters
    }
}
