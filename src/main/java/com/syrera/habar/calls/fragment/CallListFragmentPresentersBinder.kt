/*
 * Tells the Moxy MVP library about CallListFragment's single presenter field, supplying a
 * CallListPresenter and assigning it to the fragment's presenter property.
 */
package com.syrera.habar.calls.fragment

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.PresenterBinder
import com.arellomobile.mvp.presenter.PresenterField
import com.arellomobile.mvp.presenter.PresenterType
import com.syrera.habar.calls.presenter.CallListPresenter

class `CallListFragment$$PresentersBinder` : PresenterBinder<CallListFragment>() {

    inner class presenterBinder : PresenterField<CallListFragment>(
            "presenter", PresenterType.LOCAL, null, CallListPresenter::class.java
    ) {
        override fun bind(`object`: CallListFragment, presenter: MvpPresenter<*>) {
            // The cast holds because providePresenter only creates CallListPresenter instances.
            `object`.presenter = presenter as CallListPresenter
        }

        override fun providePresenter(`object`: CallListFragment): MvpPresenter<*> {
            return CallListPresenter()
        }
    }


    override fun getPresenterFields(): List<PresenterField<CallListFragment>> {
        // A new one-element list is built on each call.
        val list = ArrayList<PresenterField<CallListFragment>>()
        list.add(presenterBinder())
        return list
    }

}
