/*
 * Registers NamazListFragment's presenter field with the Moxy MVP library as a single local
 * NamazListPresenter. The binder then stores that presenter back in the fragment's presenter
 * field.
 */
package com.syrera.habar.azan.fragment

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.PresenterBinder
import com.arellomobile.mvp.presenter.PresenterField
import com.arellomobile.mvp.presenter.PresenterType
import com.syrera.habar.azan.presenter.NamazListPresenter

class `NamazListFragment$$PresentersBinder` : PresenterBinder<NamazListFragment>() {
	inner class presenterBinder : PresenterField<NamazListFragment>("presenter", PresenterType.LOCAL, null, NamazListPresenter::class.java) {
		override fun bind(fragment: NamazListFragment?, presenter: MvpPresenter<*>?) {
			fragment!!.presenter = presenter as NamazListPresenter
		}

		override fun providePresenter(fragment: NamazListFragment?): MvpPresenter<*> {
			// NamazListPresenter needs no arguments, so the binder builds it directly instead of
			// asking the fragment for one.
			return NamazListPresenter()
		}
	}

	override fun getPresenterFields(): MutableList<PresenterField<NamazListFragment>> {
		val presenters = mutableListOf<PresenterField<NamazListFragment>>()
		presenters.add(presenterBinder())
		return presenters
	}
}
