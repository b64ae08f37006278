package com.syrera.habar

import android.os.Looper
import com.quickblox.chat.QBServer
import com.syrera.habar.stub.ntp.TimeServer
import com.syrera.habar.stub.server.BackendServer
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import rx.Observable
import rx.Single
import java.util.concurrent.TimeUnit

/** The tests' one rule: the backend and time stand-ins run, and each test starts with empty stand-ins. */
class StandIns : ExternalResource() {
    override fun before() {
        BackendServer.start()
        TimeServer.start(0)
        BackendServer.reset()
        QBServer.reset()
    }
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
