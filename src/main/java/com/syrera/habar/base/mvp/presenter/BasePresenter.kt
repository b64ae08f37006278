/*
 * Moxy presenter base that tracks RxJava 1 subscriptions and RxJava 2 disposables, and empties
 * both whenever a view detaches.
 */
package com.syrera.habar.base.mvp.presenter

import android.app.Application
import com.arellomobile.mvp.MvpPresenter
import com.arellomobile.mvp.MvpView
import com.syrera.habar.HabarApp
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import rx.subscriptions.CompositeSubscription

open class BasePresenter<T : MvpView>: MvpPresenter<T>() {

    protected val subscriptions = CompositeSubscription()
    private val compositeDisposable by lazy { CompositeDisposable() }

    val context: Application
        get() = HabarApp.getInstance() as Application

    override fun detachView(view: T) {
        subscriptions.clear()
        clear()
        super.detachView(view)
    }

    /**
     * After dispose the container is finished: disposables added later are disposed at once,
     * whereas clear leaves it reusable for the next attach.
     */
    fun dispose() {
        compositeDisposable.dispose()
    }

    fun clear() {
        compositeDisposable.clear()
    }

    fun Disposable.disposeOnPresenterDestroy(): Disposable {
        compositeDisposable.add(this)
        return this
    }
}
