/*
 * Registers one presenter field with the Moxy framework: a LOCAL LocationPresenter, created new by
 * providePresenter and stored into the activity's presenter property by bind.
 */
package com.syrera.habar.location

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.PresenterBinder
import com.arellomobile.mvp.presenter.PresenterField
import com.arellomobile.mvp.presenter.PresenterType

class `LocationActivity$$PresentersBinder` : PresenterBinder<LocationActivity>() {
    override fun getPresenterFields(): MutableList<PresenterField<LocationActivity>> {
        val fields = ArrayList<PresenterField<LocationActivity>>()
        fields.add(presenterBinder())
        return fields
    }

    inner class presenterBinder : PresenterField<LocationActivity>(
            "presenter", PresenterType.LOCAL, null, LocationPresenter::class.java) {

        override fun bind(target: LocationActivity, presenter: MvpPresenter<*>) {
            // The cast expects the instance that providePresenter built. Any other presenter type
            // would throw ClassCastException here.
            target.presenter = presenter as LocationPresenter
        }

        override fun providePresenter(delegateActivity: LocationActivity): MvpPresenter<*> {
            return LocationPresenter()        }
    }
}
