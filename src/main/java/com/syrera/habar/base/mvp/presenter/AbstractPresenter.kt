/*
 * Base presenter that cancels every subscription subclasses add to the shared list when onDestroy
 * runs; its other lifecycle callbacks are empty hooks.
 */
package com.syrera.habar.base.mvp.presenter

import android.os.Bundle
import rx.Subscription

abstract class AbstractPresenter : IPresenter {
    protected val mSubscriptions: MutableList<Subscription> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {

    }

    override fun onDestroy() {
        for (subscription in mSubscriptions) {
            subscription.unsubscribe()
        }
        // Clearing after unsubscribing means a second onDestroy finds nothing left to cancel.
        mSubscriptions.clear()
    }

    override fun onPause() {
    }

    override fun onResume() {
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    companion object {
        val TAG = "#HABAR " + AbstractPresenter::class.java.getSimpleName()
    }

}
