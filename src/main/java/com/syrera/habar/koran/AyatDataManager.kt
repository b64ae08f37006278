/*
 * Broadcasts changes to single ayat (viewed and favorite flags, note updates, note and highlight
 * deletions) through one PublishSubject held by a singleton created on first use. Each on* method
 * wraps its arguments in an AyatData tagged with an EventType and emits it to current subscribers.
 * A PublishSubject replays nothing, so a subscriber sees only events emitted after it subscribes.
 */
package com.syrera.habar.koran

import com.syrera.habar.koran.mvp.model.AyatViewModel
import rx.subjects.PublishSubject

class AyatDataManager private constructor() {
    companion object {
        val TAG = "#HABAR ${AyatDataManager::class.java.simpleName}"

        @JvmField
        protected var instance: AyatDataManager? = null

        fun getInstance(): AyatDataManager {
            if (instance == null)
                instance = AyatDataManager()

            return instance!!
        }
    }

    val eventsObservable = PublishSubject.create<AyatData>()


    fun onUpdateViewed(idAyat: Int, state: Boolean) {
        eventsObservable.onNext(AyatData(EventType.UPDATE_VIEWED, Pair(idAyat, state)))
    }

    fun onUpdateFavorite(idAyat: Int, state: Boolean) {
        eventsObservable.onNext(AyatData(EventType.UPDATE_FAVORITE, Pair(idAyat, state)))
    }

    fun onUpdateNote(ayat: AyatViewModel) {
        eventsObservable.onNext(AyatData(EventType.UPDATE_NOTE, ayat))
    }

    fun onDeleteNote(idAyat: Int) {
        eventsObservable.onNext(AyatData(EventType.DELETE_NOTE, idAyat))
    }

    fun onDeleteHighlight(idAyat: Int) {
        eventsObservable.onNext(AyatData(EventType.DELETE_HIGHTLIGHT, idAyat))
    }


    enum class EventType {
        UPDATE_FAVORITE, UPDATE_VIEWED, UPDATE_NOTE, DELETE_NOTE, DELETE_HIGHTLIGHT
    }

    /**
     * The type of data depends on the type field: Pair<Int, Boolean> of ayat id and state for the
     * two UPDATE events, AyatViewModel for UPDATE_NOTE, and Int ayat id for the deletes.
     */
    data class AyatData(val type: EventType, val data: Any)
}
