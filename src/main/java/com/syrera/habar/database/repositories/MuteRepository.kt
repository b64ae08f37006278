/*
 * Declares storage for per-chat mute settings: local reads, upserts and deletes, plus a remote
 * call that sets the mute mode for several chats and emits each chat it succeeds for.
 */
package com.syrera.habar.database.repositories

import com.syrera.habar.database.MuteModel
import rx.Observable
import rx.Single

interface MuteRepository {

    fun getAll(): Observable<List<MuteModel>>

    fun insertOrUpdate(muteModel: MuteModel): Single<MuteModel>

    fun remove(muteModel: MuteModel): Single<Int>

    fun remove(muteModels: List<MuteModel>): Single<Int>

    fun getByChatId(chatId: String): MuteModel?

    fun remoteSetMuteMode(muteModels: List<MuteModel>, sessionToken: String, muteStatus: Int): Observable<MuteModel>
}
