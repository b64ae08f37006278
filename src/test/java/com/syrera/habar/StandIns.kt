package com.syrera.habar

import android.os.Looper
import android.support.v4.content.FileProvider
import butterknife.internal.DebouncingOnClickListener
import com.quickblox.chat.QBServer
import com.syrera.habar.contacts.device.LoadContacts
import com.syrera.habar.stub.ntp.TimeServer
import com.syrera.habar.stub.server.BackendServer
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.database.ChatHelper
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import rx.Observable
import rx.Single
import java.util.concurrent.TimeUnit

/** The tests' one rule: the backend and time stand-ins run, and each test starts with empty stand-ins and static state. */
class StandIns : ExternalResource() {
    override fun before() {
        BackendServer.start()
        TimeServer.start(0)
        BackendServer.reset()
        QBServer.reset()
        resetStaticState()
    }

    override fun after() = resetStaticState()
}

/**
 * Static state that outlives a Robolectric test, put back before and after each test:
 * - ButterKnife's click bindings share one static flag: a click turns it off and posts a runnable that turns it on
 *   again. A test that ends before the main looper runs that runnable (Robolectric drops it) leaves every later
 *   ButterKnife click in the JVM ignored.
 * - SharedPrefsHelper is a singleton that keeps the first test's preferences (and so a stored user) in memory.
 * - FileProvider keeps each authority's roots statically, and every Robolectric test has other data folders.
 * - The contacts sync runs one at a time; one that an earlier test (e.g. opening Home) left unfinished would block it.
 * - ChatHelper caches every dialog it has loaded, and the unread counts of earlier tests' dialogs would add up.
 */
private fun resetStaticState() {
    DebouncingOnClickListener::class.java.getDeclaredField("enabled").apply { isAccessible = true }.set(null, true)
    SharedPrefsHelper.getInstance().clear()
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    LoadContacts::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(null, false)
    ChatHelper.getQbChatDialogs().clear()
}

/** Runs the main looper, where the app delivers results, until [done] holds (at most five seconds). */
fun idleUntil(done: () -> Boolean) {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
    while (!done() && System.nanoTime() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    check(done()) { "timed out" }
}

/** The first value, which the app's schedulers hand to the main thread. */
fun <T> Observable<T>.await(): T {
    val result = arrayOfNulls<Any>(1)
    var finished = false
    var error: Throwable? = null
    first().subscribe({ result[0] = it; finished = true }, { error = it; finished = true })
    idleUntil { finished }
    error?.let { throw it }
    @Suppress("UNCHECKED_CAST")
    return result[0] as T
}

fun <T> Single<T>.await(): T = toObservable().await()
