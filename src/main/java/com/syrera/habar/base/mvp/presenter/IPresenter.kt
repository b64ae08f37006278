package com.syrera.habar.base.mvp.presenter

import android.os.Bundle

/**
 * The lifecycle calls PresenterActivity and PresenterFragment pass on to their presenter.
 */
interface IPresenter {
    fun onCreate(savedInstanceState: Bundle?)
    fun onStart()
    fun onResume()
    fun onPause()
    fun onStop()
    fun onDestroy()
}
