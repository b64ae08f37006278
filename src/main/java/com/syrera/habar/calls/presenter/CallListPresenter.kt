/*
 * Builds the call history list for CallListView from call messages stored in the local database.
 * Loading has two stages: requestFromQb resets syncedChatCount and asks ChatHelper to load the
 * history of the dialogs, and onRefreshCalls counts the QueryAsyncChatEvent posts that follow.
 * Once that count matches the dialog count, requestFromDatabase reads the stored messages, turns
 * call messages into CallModel entries, groups repeats and sends the result to the view.
 * onPageSelected picks between the two stages with a first-launch flag in SharedPrefsHelper. The
 * presenter subscribes to EventBus when built and unsubscribes in onDestroy.
 */
package com.syrera.habar.calls.presenter

import android.os.Handler

import com.arellomobile.mvp.InjectViewState
import com.syrera.habar.HabarApp
import com.syrera.habar.base.models.CallMessage
import com.syrera.habar.base.mvp.presenter.BaseListPresenter
import com.syrera.habar.calls.CallModel
import com.syrera.habar.calls.view.CallListView
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.MessageModelEntity
import com.syrera.habar.database.repositories.MessageRepositoryImpl
import com.syrera.habar.events.OnCloseSession
import com.syrera.habar.events.QueryAsyncChatEvent
import com.syrera.habar.extensions.toSysInfo
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.qb.QbDialogUtils

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import rx.Completable

@InjectViewState
class CallListPresenter : BaseListPresenter<CallModel, CallListView>() {
    private val messageRepository: MessageRepositoryImpl = MessageRepositoryImpl()
    /**
     * Number of QueryAsyncChatEvent posts received since the last requestFromQb; it is compared
     * with the dialog count to tell when the whole history round has arrived.
     */
    private var syncedChatCount: Int = 0

    /**
     * The guard keeps the same instance from being registered a second time.
     */
    init {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRefreshCalls(event: QueryAsyncChatEvent) {
        syncedChatCount++

        //Check if all chats are requested
        if (syncedChatCount == ChatHelper.getQbChatDialogs().size) {
            requestFromDatabase()
            // Clearing the flag makes later onPageSelected calls read from the database instead of
            // calling requestFromQb.
            SharedPrefsHelper.getInstance().save("sp_is_first_time_launch_calls", false)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCloseSession(event: OnCloseSession) {
        // The Handler is created on the main thread, because this subscriber runs there, so the
        // reload runs on that thread one second later.
        Handler().postDelayed({ this.requestFromQb() }, 1000)
    }


    /**
     * Each CallModel passed in is a group head whose groupCallModels holds a copy of the head plus
     * the calls merged into it, so collecting their ids covers the messages grouped in that row.
     */
    fun deleteCalls(calls: List<CallModel>): Completable {
        var messageIds : MutableList<String> = mutableListOf()
        calls.forEach { callModel ->
            callModel.groupCallModels.forEach {
                messageIds.add(it.messageId)
            }
        }
        return  messageRepository.deleteMessagesByIds(messageIds).toCompletable()
    }

    override fun onSwipeToRefresh() {
        super.onSwipeToRefresh()
        requestFromQb()
    }

    private fun requestFromQb() {
        // The counter is reset before loading so that the completion check in onRefreshCalls
        // counts only the events of this round.
        syncedChatCount = 0
        viewState.setLoadingVisible(true)
        ChatHelper.loadChatsHistory(0) {
            viewState.setLoadingVisible(false)
        }
    }

    /**
     * Reads the stored messages of each known chat, keeps CallMessage entries that have a
     * recipient, then sorts and groups them and hands the groups to the view.
     */
    private fun requestFromDatabase() {
        val calls = ArrayList<CallModel>()
        val sharedPrefsHelper = SharedPrefsHelper.getInstance()
        val currentUserId = sharedPrefsHelper.getQbUserId()

        if (!ChatHelper.getChats().isEmpty()) {
            for (chatModel in ChatHelper.getChats()) {
                val chatId = chatModel.chatId

                //All messages that belongs to specific chat id
                val qbMessages = HabarApp.getInstance().data.select(MessageModelEntity::class.java)
                        .where(MessageModelEntity.CHAT_ID.eq(chatId))
                        .get()
                        .toList()

                for (qbChatMessage in qbMessages) {
                    val msgDb= qbChatMessage as MessageModelEntity
                    val msg = qbChatMessage.toSysInfo()

                    if (msg is CallMessage) {
                        var listId: MutableList<Int> = mutableListOf()
                        val senderId = msgDb.senderId

                        if (msgDb.recepientId != null) {
                            // The other party: recipient for outgoing calls, sender for incoming ones
                            var userId = msgDb.recepientId
                            if (!isOutgoing(currentUserId, senderId)) {
                                userId = senderId
                            }
                            listId.add(userId)
                            // A call counts as missed when the current user's id is in the
                            // message's rejectIds.
                            val callModel = CallModel(
                                    listId = listId,
                                    dialogId = chatId,
                                    messageId = qbChatMessage.id,
                                    userId = userId,
                                    name = QbDialogUtils.getDialogName(chatModel),
                                    time = msgDb.date.toString(),
                                    isVideoCall = msg.isVideoCall,
                                    isOutgoingCall = isOutgoing(currentUserId, senderId),
                                    isMissingCall = msg.rejectIds.contains(currentUserId),
                                    timestamp = msgDb.date.time
                            )
                            calls.add(callModel)
                        }
                    }
                }
            }
        }

        //Sort
        if (calls.size > 1) {
            // sortBy is stable, so sorting by timestamp, reversing to newest first and then
            // sorting by name leaves the calls ordered by name, newest first within each name.
            calls.sortBy { it.timestamp }
        }
        calls.reverse()
        if (calls.size > 1) {
            calls.sortBy { it.name }
        }

        val callGroupsList = mutableListOf<CallModel>()

        // Adjacent entries with the same name and time text are merged; for example A at 10:00, A
        // at 10:00 and A at 09:00 give two groups, and the first of them holds both 10:00 calls.
        for (itemCallModel in 0 until calls.size) {
            if (itemCallModel == 0) {
                addNewCallsGroup(calls, callGroupsList, itemCallModel)
            } else if (calls[itemCallModel].name == calls[itemCallModel - 1].name
                    && (calls[itemCallModel].time == calls[itemCallModel - 1].time)) {
                // Every existing group with the same name and time receives the call, not only the
                // latest one.
                val callModelsTemp = ArrayList<CallModel>()

                for (callModel in callGroupsList) {
                    if (callModel.name.equals(calls[itemCallModel].name) && (callModel.time.equals(calls[itemCallModel].time))) {
                        callModelsTemp.add(callModel)
                    }
                }

                for (callModelTemp in callModelsTemp) {
                    callModelTemp.groupCallModels.add(calls[itemCallModel])
                }
            } else {
                addNewCallsGroup(calls, callGroupsList, itemCallModel)
            }
        }
        //Sort
        if (callGroupsList.size > 1) {
            // After this step and the reverse, the groups are ordered newest first across all
            // names.
            callGroupsList.sortBy { it.timestamp }
        }
        callGroupsList.reverse()

        (viewState as CallListView).showData(callGroupsList)
    }

    /**
     * Puts a copy of the head call into its own groupCallModels before adding it as a group, so
     * the head's message id is part of the list that deleteCalls reads.
     */
    private fun addNewCallsGroup(callModelItems: List<CallModel>, callGroupsList: MutableList<CallModel>, i: Int) {
        val subCallModel = callModelItems[i]
        subCallModel.groupCallModels.add(CallModel(
                listId = subCallModel.listId,
                dialogId = subCallModel.dialogId,
                messageId = subCallModel.messageId,
                userId = subCallModel.userId,
                name = subCallModel.name,
                time = subCallModel.time,
                isVideoCall = subCallModel.isVideoCall,
                isOutgoingCall = subCallModel.isOutgoingCall,
                isMissingCall = subCallModel.isMissingCall,
                timestamp = subCallModel.timestamp

        ))
        callGroupsList.add(callModelItems[i])
    }

    override fun onDestroy() {
        // Pairs with the registration done in init.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    fun onPageSelected() {
        // The flag defaults to true, so until one full load round finishes, opening the page
        // reloads the chat history.
        val isFirstTimeLaunch = SharedPrefsHelper.getInstance()["sp_is_first_time_launch_calls", true]
        if (isFirstTimeLaunch) {
            requestFromQb()
        } else {
            requestFromDatabase()
        }
    }

    /**
     * A call is outgoing when the current user sent the message.
     */
    private fun isOutgoing(currentUserId: Int, senderId: Int): Boolean {
        return senderId == currentUserId
    }

}
