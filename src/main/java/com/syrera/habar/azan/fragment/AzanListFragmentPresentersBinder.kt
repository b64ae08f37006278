/*
 * Registers AzanListFragment's presenter field with the Moxy MVP library as a single local
 * AzanListPresenter. The presenter is built through the fragment's providePresenter, so it gets
 * that fragment's NamazSettings, and is then written into the fragment's presenter field.
 */
package com.syrera.habar.azan.fragment

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.PresenterBinder
import com.arellomobile.mvp.presenter.PresenterField
import com.arellomobile.mvp.presenter.PresenterType
import com.syrera.habar.azan.presenter.AzanListPresenter

class `AzanListFragment$$PresentersBinder` : PresenterBinder<AzanListFragment>() {
	inner class presenterBinder : PresenterField<AzanListFragment>("presenter", PresenterType.LOCAL, null, AzanListPresenter::class.java) {
		override fun bind(fragment: AzanListFragment?, presenter: MvpPresenter<*>?) {
			// The cast throws if any presenter type other than AzanListPresenter is passed in.
			fragment!!.presenter = presenter as AzanListPresenter
		}

		override fun providePresenter(fragment: AzanListFragment?): MvpPresenter<*> {
			return fragment!!.providePresenter()
		}
	}

	override fun getPresenterFields(): MutableList<PresenterField<AzanListFragment>> {
		val presenters = mutableListOf<PresenterField<AzanListFragment>>()
		presenters.add(presenterBinder())
		return presenters
	}
}
