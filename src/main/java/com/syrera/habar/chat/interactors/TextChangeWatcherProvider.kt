/*
 * Builds a TextWatcher that turns local edits into typing notifications on the interactor's
 * dialog. Each watcher gets its own subject and subscription, and only onTextChanged feeds them.
 */
package com.syrera.habar.chat.interactors

import android.text.Editable
import android.text.TextWatcher
import com.syrera.habar.extensions.applySchedulers
import java.util.concurrent.TimeUnit
import rx.subjects.PublishSubject

internal class TextChangeWatcherProvider(private val interactor: ChatInteractor) : () -> TextWatcher {
    override fun invoke() = object : TextWatcher {
        val onTextChangedSubject = PublishSubject.create<String>()

        init {
            // Every edit sends is-typing at once, and a stop-typing follows only after a full
            // second with no edits. retry resubscribes after any error, so one failed notification
            // does not end the stream.
            onTextChangedSubject
                    .doOnNext { interactor.qbChatDialog.sendIsTypingNotification() }
                    .debounce(1, TimeUnit.SECONDS)
                    .map { interactor.qbChatDialog.sendStopTypingNotification() }
                    .retry()
                    .applySchedulers()
                    .subscribe({}, { it.printStackTrace() })
        }

        override fun afterTextChanged(p0: Editable?) = Unit

        override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = Unit

        override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) = onTextChangedSubject.onNext(p0.toString())
    }
}
