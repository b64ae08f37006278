/*
 * Chains repository calls into RxJava streams that act on selected dialogs: deleting them, muting
 * and unmuting them, and clearing their messages. Each action maps the ChatModel list to ids or
 * mute models and runs the remote call first. Local storage changes only after that call succeeds.
 * Nothing runs until the returned stream is subscribed.
 */
package com.syrera.habar.chat.interactors

import com.syrera.habar.MutePeriod
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.MuteModel
import com.syrera.habar.database.MuteModelEntity
import com.syrera.habar.database.repositories.DialogRepository
import com.syrera.habar.database.repositories.DialogRepositoryImpl
import com.syrera.habar.database.repositories.MessageRepository
import com.syrera.habar.database.repositories.MessageRepositoryImpl
import com.syrera.habar.database.repositories.MuteRepository
import com.syrera.habar.database.repositories.MuteRepositoryImpl
import com.syrera.habar.location.user_settings.LocationSharingState
import com.syrera.habar.location.user_settings.setLocationSharingStatus
import com.syrera.habar.utils.qb.QbDialogUtils
import com.quickblox.auth.session.QBSessionManager
import java.util.Calendar
import java.util.Date
import rx.Completable
import rx.Observable
import rx.Single

class DialogInteractorImpl : DialogInteractor {
    private val dialogRepository: DialogRepository
    private val muteRepository: MuteRepository

    val messageRepository: MessageRepository


    /**
     * Builds the default repository implementations; the other constructor accepts supplied ones.
     */
    constructor() {
        this.dialogRepository = DialogRepositoryImpl()
        this.muteRepository = MuteRepositoryImpl()
        messageRepository = MessageRepositoryImpl()
    }

    constructor(dialogRep: DialogRepository, muteRep: MuteRepository, messageRep: MessageRepository) {
        this.dialogRepository = dialogRep
        this.muteRepository = muteRep
        this.messageRepository = messageRep
    }

    override fun getAllMuteChats(): Observable<List<MuteModel>> {
        return muteRepository.getAll()
    }

    /**
     * Deletes the chats remotely, then sets location sharing to NEVER for every chat id at once
     * through Single.zip, and only when both finish deletes messages and chat rows locally; an
     * error in either step skips the local deletion.
     */
    override fun deleteChats(chats: List<ChatModel>): rx.Completable {
        val chatIds = chats.map { it.chatId }
        return dialogRepository.remoteDeleteChatsByIds(chatIds)
                .andThen(
                        Single.zip(chatIds
                                .map { it.setLocationSharingStatus(LocationSharingState.NEVER).toSingleDefault(true) }) { }
                                .toCompletable())
                .doOnCompleted {
                    dialogRepository.deleteChatMessagesByChatIds(chatIds)
                    dialogRepository.deleteChatByIds(chatIds)
                }
    }

    override fun switchOnMute(chats: List<ChatModel>, period: MutePeriod): Completable {
        val token = QBSessionManager.getInstance().token
        val startTime = Date()
        val calendar = Calendar.getInstance()
        calendar.time = startTime
        // For example, EIGHT_HOURS started at 10:00 ends at 18:00, and ONE_WEEK adds seven
        // calendar days.
        when (period) {
            MutePeriod.EIGHT_HOURS -> calendar.add(Calendar.HOUR, 8)
            MutePeriod.ONE_WEEK -> calendar.add(Calendar.DAY_OF_MONTH, 7)
            MutePeriod.ONE_YEAR -> calendar.add(Calendar.YEAR, 1)
        }
        val endTime = calendar.time

        // The mute's user id is the first occupant other than the current user, converted through
        // Int back to a string; a chat with no other occupant makes the index throw.
        val muteModels = chats.map { createMuteModel(it.chatId, QbDialogUtils.getOccupantsWithoutMe(it)[0].toInt().toString(), startTime, endTime) }
        // Each model emitted by the remote call is written locally through insertOrUpdate.
        return muteRepository.remoteSetMuteMode(muteModels, token, 0)
                .flatMap{ muteRepository.insertOrUpdate(it).toObservable() }
                .toCompletable()
    }

    override fun switchOffMute(chats: List<ChatModel>): Completable {
        val token = QBSessionManager.getInstance().token
        val muteModels = chats.map { createMuteModel(it.chatId, QbDialogUtils.getOccupantsWithoutMe(it)[0].toInt().toString()) }
        // Unmuting passes 1 instead of 0 and removes the emitted models locally instead of storing
        // them.
        return muteRepository.remoteSetMuteMode(muteModels, token, 1)
                .flatMap { muteRepository.remove(it).toObservable() }
                .toCompletable()
    }

    private fun createMuteModel(chatId: String, userId: String, startTime: Date, endTime: Date): MuteModel {
        val muteModel = MuteModelEntity()
        muteModel.chatId = chatId
        muteModel.userId = userId
        muteModel.startTime = startTime
        muteModel.endTime = endTime

        return muteModel
    }

    /**
     * Used by switchOffMute; start and end times stay unset.
     */
    private fun createMuteModel(chatId: String, userId: String): MuteModel {
        val muteModel = MuteModelEntity()
        muteModel.chatId = chatId
        muteModel.userId = userId

        return muteModel
    }

    /**
     * Runs every chat concurrently through flatMap, reading messages with
     * getAllMessagesPartially(chatId, 100) and deleting each emitted list; completes when all
     * chats finish.
     */
    override fun clearChats(chats: List<ChatModel>): Completable {
        return Observable.from(chats)
                .flatMap {
                    val chatId = it.chatId;
                    messageRepository.getAllMessagesPartially(chatId, 100)
                            .flatMap {
                                // An empty list yields an empty result instead of calling
                                // deleteMessages.
                                if (it.size > 0) messageRepository.deleteMessages(it).toObservable()
                                else Observable.just(ArrayList<String>())
                            }
                }
                .toCompletable()
    }
}
