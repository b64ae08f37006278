/*
 * Sets up process-wide services once, in onCreate: preferences, Fresco, the QuickBlox settings,
 * the job creators, a process lifecycle observer and analytics. It also exposes itself through a
 * static getInstance. The database store and the request executor are built lazily, on first use.
 * A local "logout" broadcast signs the user out and restarts the app at the splash screen with a
 * fresh task.
 */
package com.syrera.habar

import android.app.Application
import android.arch.lifecycle.ProcessLifecycleOwner
import android.content.BroadcastReceiver
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.support.v4.content.LocalBroadcastManager
import com.evernote.android.job.JobManager
import com.facebook.drawee.backends.pipeline.Fresco
import com.pixplicity.easyprefs.library.Prefs
import com.quickblox.auth.session.QBSettings
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.services.NamazJobCreator
import com.syrera.habar.splash.SplashActivity
import com.syrera.habar.utils.HabarUtils
import com.syrera.habar.services.chatjob.ChatJobCreator
import com.syrera.habar.utils.qb.QBResRequestExecutor
import io.requery.Persistable
import io.requery.rx.RxSupport
import io.requery.rx.SingleEntityStore
import io.requery.sql.EntityDataStore

open class HabarApp : Application() {

    companion object {
        /**
         * These three values go straight to QBSettings.init in onCreate.
         */
        private const val QB_APP_ID = "YOUR_QB_APP_ID"
        private const val QB_AUTH_KEY = "YOUR_QB_AUTH_KEY"
        private const val QB_AUTH_SECRET = "YOUR_QB_AUTH_SECRET"

        /**
         * getInstance throws UninitializedPropertyAccessException if it is called before onCreate
         * has run.
         */
        private lateinit var instance: HabarApp

        @JvmStatic
        fun getInstance(): HabarApp = instance
    }

    /**
     * The app's one requery store, on the schema of DatabaseSourceHelper.
     */
    val data: SingleEntityStore<Persistable> by lazy {
        // Built on the first read of data; the default lazy mode is synchronized, so concurrent
        // first reads still create only one store.
        RxSupport.toReactiveStore(EntityDataStore<Persistable>(DatabaseSourceHelper(this).configuration))
    }

    val qbResRequestExecutor by lazy { QBResRequestExecutor() }

    override fun onCreate() {
        super.onCreate()
        // Assigned before any other setup, so code run by the later steps can already reach the
        // app through getInstance.
        instance = this
        Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(packageName)
                .setUseDefaultSharedPreference(true)
                .build()
        Fresco.initialize(this)
        QBSettings.getInstance().init(this, QB_APP_ID, QB_AUTH_KEY, QB_AUTH_SECRET)
        JobManager.create(this).apply {
            // Both creators are added at startup, so jobs scheduled in an earlier run can be
            // matched to a creator when they fire.
            addJobCreator(NamazJobCreator())
            addJobCreator(ChatJobCreator())
        }
        // Observes the whole process rather than one activity, so the observer sees the app as a
        // whole moving to the foreground or background.
        ProcessLifecycleOwner.get().lifecycle.addObserver(BaseAppLifecycleObserver())
        AnalyticsService.init()
        // The backend refused to renew the session (rest/MainTransport): sign off and back to the tour.
        // The broadcast is local, so other apps can neither send nor see it.
        LocalBroadcastManager.getInstance(this).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Signs out before the splash screen starts, so the new screen finds no session.
                HabarUtils.logout()
                // The application starts this activity, not an activity, so NEW_TASK is required;
                // CLEAR_TASK drops every screen of the old session.
                startActivity(Intent(context, SplashActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
        }, IntentFilter("logout"))
    }
}
