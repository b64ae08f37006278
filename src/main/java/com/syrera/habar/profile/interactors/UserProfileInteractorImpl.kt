/*
 * Implements profile operations over a mute repository, a message repository and the chat service.
 * Mute changes first go to a remote call with the session token. Only models that call emits are
 * then saved or removed locally, so an error before any emission changes nothing locally. Last
 * activity comes from the chat service as elapsed seconds, becomes a past date and is formatted
 * into a localized string.
 */
package com.syrera.habar.profile.interactors

import com.syrera.habar.MutePeriod
import com.syrera.habar.R
import com.syrera.habar.database.MuteModel
import com.syrera.habar.database.MuteModelEntity
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.repositories.MessageRepository
import com.syrera.habar.database.repositories.MuteRepository
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.extensions.isToday
import com.syrera.habar.extensions.isYesterday
import com.syrera.habar.utils.ResourceUtils
import com.syrera.habar.utils.qb.QbDialogUtils
import com.quickblox.auth.session.QBSessionManager
import com.quickblox.chat.QBChatService
import rx.Completable
import rx.Single
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class UserProfileInteractorImpl(
    private var muteRepository: MuteRepository,
    private var messageRepository: MessageRepository
) : UserProfileInteractor {

    /**
     * Builds a model ending after the chosen period, sends it remotely with 0, and stores each
     * returned model through insertOrUpdate.
     */
    override fun switchOnMute(chatId: String, userId: String, period: MutePeriod): Completable {
        val sessionManager = QBSessionManager.getInstance()
        val token = sessionManager.token
        val muteModel = createMuteModel(chatId, userId, period)

        return muteRepository.remoteSetMuteMode(listOf(muteModel), token, 0)
            .flatMap { muteRepository.insertOrUpdate(it).toObservable() }
            .toCompletable()
    }

    /**
     * The EIGHT_HOURS period only fills the model's dates. The remote call gets 1 instead of 0,
     * and each returned model is removed from local storage.
     */
    override fun switchOffMute(chatId: String, userId: String): Completable {
        val sessionManager = QBSessionManager.getInstance()
        val token = sessionManager.token
        val muteModel = createMuteModel(chatId, userId, MutePeriod.EIGHT_HOURS)

        return muteRepository.remoteSetMuteMode(listOf(muteModel), token, 1)
            .flatMap { muteRepository.remove(it).toObservable() }
            .toCompletable()
    }

    override fun getMuteModelForChat(chatId: String): MuteModel? {
        return muteRepository.getByChatId(chatId)
    }

    /**
     * End is start plus the period: a 10:00 start gives 18:00 the same day for EIGHT_HOURS, or
     * 10:00 a week later for ONE_WEEK.
     */
    private fun createMuteModel(chatId: String, userId: String, muteType: MutePeriod): MuteModel {
        val calendar = Calendar.getInstance()
        val startTime = Date()
        calendar.time = startTime
        when (muteType) {
            MutePeriod.EIGHT_HOURS -> calendar.add(Calendar.HOUR, 8)
            MutePeriod.ONE_WEEK -> calendar.add(Calendar.DAY_OF_MONTH, 7)
            MutePeriod.ONE_YEAR -> calendar.add(Calendar.YEAR, 1)
        }
        val endTime =calendar.time

        val muteModelEntity = MuteModelEntity()
        muteModelEntity.chatId= chatId
        muteModelEntity.userId= userId
        muteModelEntity.startTime= startTime
        muteModelEntity.endTime= endTime
        return muteModelEntity
    }

    /**
     * Deletes each list getAllMessagesPartially emits; the Completable ends when all deletions
     * end, and any error fails it.
     */
    override fun clearChat(chatId: String): Completable {
        return messageRepository.getAllMessagesPartially(chatId, 100)
            .flatMap { messageRepository.deleteMessages(it).toObservable() }
            .toCompletable()
    }

    override fun updateLastActivity(chatId: String): Single<String> =
        Single.fromCallable {
            // chat!! throws if no chat is found, and fromCallable turns that into an error of the
            // Single.
            val chat = ChatHelper.getChatById(chatId)
            // Seconds elapsed since the user's last activity
            val lastActivityTimeStamp = QBChatService.getInstance()
                .getLastUserActivity(QbDialogUtils.getDialogUserId(chat!!))

            // 90 elapsed seconds gives a date 90,000 ms before now.
            Date(System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(lastActivityTimeStamp.toLong()))
        }
            .map {
                // Today shows HH:mm, yesterday wraps HH:mm in a resource string, and older dates
                // show day and month name.
                when {
                    it.isToday() -> SimpleDateFormat("HH:mm", Locale.getDefault()).format(it)
                    it.isYesterday() -> ResourceUtils.getString(
                        R.string.LastActivityYesterday,
                        SimpleDateFormat("HH:mm", Locale.getDefault()).format(it)
                    )
                    else -> SimpleDateFormat("dd MMMM", Locale.getDefault()).format(it)
                }
            }
            .map { ResourceUtils.getString(R.string.LastEntryText, it) }
            .applySchedulers()
}
