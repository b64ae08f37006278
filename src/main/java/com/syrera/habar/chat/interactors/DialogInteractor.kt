/*
 * Declares the chat-list actions: clearing, deleting and muting or unmuting several chats at once
 * as Completables, plus an Observable of all current mute records.
 */
package com.syrera.habar.chat.interactors

import com.syrera.habar.MutePeriod
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.MuteModel
import rx.Completable
import rx.Observable

interface DialogInteractor {
    fun clearChats(chats: List<ChatModel>): Completable
    fun deleteChats(chats: List<ChatModel>): Completable
    fun getAllMuteChats(): Observable<List<MuteModel>>
    fun switchOnMute(chats: List<ChatModel>, period: MutePeriod): Completable
    fun switchOffMute(chats: List<ChatModel>): Completable
}
