/*
 * Binds UsersLocationActivity's single presenter field for Moxy. getPresenterFields lists one
 * LOCAL PresenterField named "presenter". Moxy calls providePresenter to build it through the
 * activity's providePresenter, then bind assigns it to the activity's lateinit presenter.
 */
package com.syrera.habar.location.user

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.PresenterBinder
import com.arellomobile.mvp.presenter.PresenterField
import com.arellomobile.mvp.presenter.PresenterType

class `UsersLocationActivity$$PresentersBinder` : PresenterBinder<UsersLocationActivity>() {

    override fun getPresenterFields(): MutableList<PresenterField<UsersLocationActivity>> {
        return ArrayList<PresenterField<UsersLocationActivity>>().apply {
            add(presenterBinder())
        }
    }

    inner class presenterBinder(

    ) : PresenterField<UsersLocationActivity>(
        "presenter"
        ,PresenterType.LOCAL
        ,null
        ,UsersLocationPresenter::class.java
    ) {

        public override fun providePresenter(delegated: UsersLocationActivity): MvpPresenter<*> {
            return delegated.providePresenter();
        }

        public override fun bind(delegated: UsersLocationActivity, presenter: MvpPresenter<*>) {
            // The cast throws ClassCastException if Moxy passes a presenter of any other class.
            delegated.presenter = presenter as UsersLocationPresenter;
        }
    }
}
