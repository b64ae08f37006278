/*
 * Rx 1 helpers: each applySchedulers makes upstream work run on the IO scheduler and delivers
 * results on the Android main thread. The += operator adds a subscription to a
 * CompositeSubscription so all of them can be unsubscribed together.
 */
package com.syrera.habar.extensions

import rx.Completable
import rx.Observable
import rx.Single
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription

fun <T> Single<T>.applySchedulers() =
        this.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

fun <T> Observable<T>.applySchedulers() =
        this.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

fun Completable.applySchedulers() =
        this.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

operator fun CompositeSubscription.plusAssign(subscribe: Subscription) {
    this.add(subscribe)
}
