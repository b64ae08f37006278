/*
 * Handles DialogsManager events for the open chat and casts each event's payload according to its
 * type. Sent and received messages go to the interactor's addMessage. Updated messages trigger
 * UPDATE change events at their positions in messageList. A received message whose system info
 * type is LOCATION_RIGHT first makes the interactor recheck occupants' location availability. All
 * other event types are ignored.
 */
package com.syrera.habar.chat.interactors

import com.syrera.habar.base.models.MessageType
import com.syrera.habar.chat.adapter.ChatMessageViewModel
import com.syrera.habar.chat.managers.DialogsManager
import com.syrera.habar.database.MessageModel
import com.syrera.habar.extensions.toSysInfo
import rx.functions.Action1

class ChatInteractorDialogsListener internal constructor(private val interactor: ChatInteractor) : Action1<DialogsManager.DialogsData> {

    override fun call(data: DialogsManager.DialogsData) {


        when (data.type) {
            DialogsManager.EventType.NEW_MESSAGE_RECEIVED -> {
                // For this event the payload must be a MessageModel, or the cast throws.
                if ((data.data as MessageModel).toSysInfo().type === MessageType.LOCATION_RIGHT) {
                    interactor.checkOccupantsLocationAvailability()
                }
                interactor.addMessage(data.data as MessageModel)
            }

            DialogsManager.EventType.MESSAGE_UPDATED -> {
                // A payload that is not a list yields no ids, so nothing is updated, and each list
                // element must be a MessageModel. For example, ids [a] against messageList ids [x,
                // a] posts one UPDATE for index 1.
                val ids = (data.data as? List<Any>)?.map {
                    (it as MessageModel).id
                } ?: emptyList<String>()
                interactor.messageList
                        .forEachIndexed { index, messageViewModel ->
                            if (ids.contains(messageViewModel.message.id)) {
                                // Each match posts its own UPDATE through the handler, carrying
                                // the index found when the list was scanned.
                                interactor.handler.post {
                                    interactor.changeEvents.onNext(ChangeData(ChangeType.UPDATE, index))
                                }
                            }
                        }
            }
            DialogsManager.EventType.NEW_MESSAGE_SEND -> {
                val m = data.data as MessageModel
                interactor.addMessage(m)
            }

            else -> {
            }
        }
    }


}
