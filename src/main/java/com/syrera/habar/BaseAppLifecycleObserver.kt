/*
 * Logs app show and hide analytics events from lifecycle callbacks. The first ON_START after
 * construction logs nothing, so only later returns count as a show. Each ON_STOP schedules a hide
 * event one second later on a fresh Handler and cancels any pending one. ON_DESTROY cancels the
 * pending event and drops the handler.
 */
package com.syrera.habar

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.OnLifecycleEvent
import android.os.Handler
import com.syrera.habar.events.AnalyticsService

class BaseAppLifecycleObserver : LifecycleObserver {
    
    companion object {
        val TAG = "#HABAR " + BaseAppLifecycleObserver::class.java.simpleName
    }


    private var wasStarted = false
    private var mHideHandler: Handler? = null


    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart(source: LifecycleOwner) {
        // The first start only sets the flag, so launching the app is not logged as a show.
        if (wasStarted) {
            AnalyticsService.logEvent(AnalyticsService.Companion.EventsNames.APP_SHOW.eventName)
        }
        wasStarted = true
    }
    
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop(source: LifecycleOwner) {

        // Cancels a hide still pending from an earlier stop, so two stops within a second log one
        // hide.
        mHideHandler?.removeCallbacksAndMessages(null)

        mHideHandler = Handler()

        // Log the hide event after a one-second delay
        mHideHandler!!.postDelayed(
                {
                    AnalyticsService.logEvent(AnalyticsService.Companion.EventsNames.APP_HIDE.eventName)
                },
                1000L)
    }
    
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy(source: LifecycleOwner) {
        mHideHandler?.removeCallbacksAndMessages(null)
        mHideHandler = null
    }
}
