/*
 * Keeps an in-memory record of which user ids are subscribed to and emits an event on a subject
 * for each change. One shared instance is created lazily through getInstance. swap replaces both
 * the model list and the id set, while wasSubscribed and wasUnsubscribed change only the id set.
 * isSubscribed answers from that set alone.
 */
package com.syrera.habar.lent.subscriptions

import com.syrera.habar.lent.base.viewmodel.LentSubscriptionViewModel

import rx.subjects.PublishSubject

class LentSubscriptionsDataManager private constructor() {
    private val mySubscriptions = ArrayList<LentSubscriptionViewModel>(16)
    private val mySubscriptionsIds = HashSet<Int>(16)
    private val eventsObservable = PublishSubject.create<LentSubscriptionsData>()

    companion object {
        val TAG = "#HABAR ${LentSubscriptionsDataManager::class.java.simpleName}"

        @JvmField
        protected var instance: LentSubscriptionsDataManager? = null

        // The first call creates the instance, and every later call returns that same object.
        fun getInstance(): LentSubscriptionsDataManager {
            if (instance == null) {
                instance = LentSubscriptionsDataManager()
            }

            return instance!!
        }
    }

    /**
     * data holds the Int user id for SUBSCRIBED and UNSUBSCRIBED, and the new list for SWAP_ALL.
     */
    data class LentSubscriptionsData(val type: EventType, val data: Any)
    enum class EventType {
        SWAP_ALL,
        SUBSCRIBED,
        UNSUBSCRIBED
    }

    fun wasSubscribed(idUser: Int) {
        // Adding an id already in the set leaves it unchanged, but the event is still emitted.
        mySubscriptionsIds.add(idUser)

        eventsObservable.onNext(LentSubscriptionsData(LentSubscriptionsDataManager.EventType.SUBSCRIBED, idUser))
    }

    fun wasUnsubscribed(idUser: Int) {
        mySubscriptionsIds.remove(idUser)

        eventsObservable.onNext(LentSubscriptionsData(LentSubscriptionsDataManager.EventType.UNSUBSCRIBED, idUser))
    }

    fun swap(newSubscriptions: List<LentSubscriptionViewModel>) {
        mySubscriptions.clear()
        mySubscriptions.addAll(newSubscriptions)
        // Ids are replaced, so the set matches the new list.
        mySubscriptionsIds.clear()
        mySubscriptionsIds.addAll(mySubscriptions.map { it.id })

        // Subscribers receive the caller's list, not the internal copy.
        eventsObservable.onNext(LentSubscriptionsData(LentSubscriptionsDataManager.EventType.SWAP_ALL, newSubscriptions))
    }

    fun isSubscribed(idUser: Int) = idUser in mySubscriptionsIds
}
