/*
 * Keeps one shared BehaviorSubject, which replays the latest chat connection state to each new
 * subscriber.
 */
package com.syrera.habar.utils.qb

import rx.subjects.BehaviorSubject

object QbChatConnection{
    val connectionTypeSubject:BehaviorSubject<QbChatConnectionEventType> = BehaviorSubject.create()
}
