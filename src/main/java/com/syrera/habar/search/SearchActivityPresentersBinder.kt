/*
 * Links SearchActivity's presenter field to the MVP library. It lists one LOCAL field, creates a
 * new SearchPresenter for it when asked, and assigns that instance to the activity in bind.
 */
package com.syrera.habar.search

import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.PresenterBinder
import com.arellomobile.mvp.presenter.PresenterField
import com.arellomobile.mvp.presenter.PresenterType

class `SearchActivity$$PresentersBinder` :
        PresenterBinder<SearchActivity>() {

  override fun getPresenterFields(): MutableList<PresenterField<SearchActivity>> {
    val arrayList = ArrayList<PresenterField<SearchActivity>>()
    arrayList.add(presenterBinder())
    return arrayList
  }

  /**
   * The field is named "presenter", has a null tag and is of type SearchPresenter.
   * providePresenter ignores the activity.
   */
  inner class presenterBinder : PresenterField<SearchActivity>("presenter", PresenterType.LOCAL, null, SearchPresenter::class.java) {
    override fun providePresenter(activity: SearchActivity): MvpPresenter<*> {
      return SearchPresenter()
    }

    override fun bind(activity: SearchActivity, presenter: MvpPresenter<*>) {
      // The cast throws if the library hands over a presenter of another type.
      activity.presenter = presenter as SearchPresenter
    }
  }
}
