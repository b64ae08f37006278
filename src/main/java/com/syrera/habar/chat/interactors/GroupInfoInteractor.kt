/*
 * Declares clearing the messages of one chat by its id.
 */
package com.syrera.habar.chat.interactors

import rx.Completable

interface GroupInfoInteractor {
    fun clearChat(chatId: String): Completable
}
