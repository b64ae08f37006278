/*
 * Supplies SearchPresenter with its view state; getViewState builds a fresh SearchView$$State on
 * every call.
 */
package com.syrera.habar.search

import com.arellomobile.mvp.MvpView
import com.arellomobile.mvp.ViewStateProvider
import com.arellomobile.mvp.viewstate.MvpViewState

class `SearchPresenter$$ViewStateProvider` : ViewStateProvider() {
  override fun getViewState(): MvpViewState<out MvpView> {
    return `SearchView$$State`()
  }
}
