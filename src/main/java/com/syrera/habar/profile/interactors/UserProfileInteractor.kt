/*
 * Declares mute, chat clearing and last-activity operations for a profile screen, most returning
 * lazy Rx results.
 */
package com.syrera.habar.profile.interactors

import com.syrera.habar.MutePeriod
import com.syrera.habar.database.MuteModel
import rx.Completable
import rx.Single

interface UserProfileInteractor {

    fun switchOnMute(chatId: String, userId: String, period: MutePeriod): Completable

    fun switchOffMute(chatId: String, userId: String): Completable

    /**
     * Unlike the others, answers synchronously; null means no stored mute.
     */
    fun getMuteModelForChat(chatId: String): MuteModel?

    fun clearChat(chatId: String): Completable

    fun updateLastActivity(chatId: String): Single<String>

}
