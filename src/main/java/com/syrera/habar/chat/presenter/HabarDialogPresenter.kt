/*
 * Drives a chat dialog list screen: while started, it listens to dialog manager events, saves
 * created or newly loaded dialogs, and either passes message events to the view or reloads the
 * whole list. Loading shows chats from getChatsFromDb first and then refreshes with the
 * getQBDialogs result, cancelling the first read if it is still pending. Clearing and deleting
 * chats run through the interactor, and on success they hand chat ids to the view. Work is
 * subscribed through scheduler transforms and kept in subscriptions, so it can be released later.
 */
package com.syrera.habar.chat.presenter

import android.util.Log
import com.syrera.habar.R
import com.syrera.habar.base.mvp.presenter.AbstractPresenter
import com.syrera.habar.chat.adapter.DialogsAdapter
import com.syrera.habar.chat.interactors.DialogInteractorImpl
import com.syrera.habar.chat.managers.DialogsManager
import com.syrera.habar.chat.view.IHabarDialogView
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.MessageModel
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.utils.RxUtils
import com.syrera.habar.utils.Toaster
import com.quickblox.chat.model.QBChatDialog
import rx.Observable
import rx.Subscription
import rx.functions.Action1

class HabarDialogPresenter(private val view: IHabarDialogView) : AbstractPresenter(), IHabarDialogPresenter {

    private val dialogsManager = DialogsManager.getInstance()
    private val interactor = DialogInteractorImpl()
    /**
     * Holds the event stream only between onStart and onStop, and is null while stopped.
     */
    private var mDialogsSubscription: Subscription? = null

    override fun onStart() {
        super.onStart()
        mDialogsSubscription = dialogsManager.eventsObservable
                .compose(RxUtils.applySchedulers<DialogsManager.DialogsData>())
                // Created or newly loaded dialogs are saved before the event is passed on
                .flatMap { data ->
                    return@flatMap when (data.type) {
                        // onErrorReturn logs a failed save and still emits the event, so one bad
                        // save does not end the outer stream and stop all later events.
                        DialogsManager.EventType.DIALOG_CREATED ->
                            ChatHelper.saveDialog(data.data as QBChatDialog).map { data }
                                    .onErrorReturn { e -> Log.e(TAG, e.message, e); data }
                        DialogsManager.EventType.NEW_DIALOG_LOADED ->
                            ChatHelper.saveDialog(data.data as QBChatDialog).map { data }
                                    .onErrorReturn { e -> Log.e(TAG, e.message, e); data }
                        else -> Observable.just(data)
                    }
                }
                .subscribe(
                        { data ->
                            when (data.type) {
                                // Message events update the view in place, while every other event
                                // reloads the full list. For example, DIALOG_CREATED is first
                                // saved and then falls to the else branch, which calls
                                // loadDialogs.
                                DialogsManager.EventType.NEW_MESSAGE_RECEIVED ->
                                    view.newMessageReceived(data.data as MessageModel)
                                DialogsManager.EventType.MESSAGE_STATUS_UPDATED ->
                                    view.messageUpdated(data.data as MessageModel)
                                else -> loadDialogs()
                            }
                        },
                        { e -> Log.e(TAG, e.message, e) }
                )
    }

    override fun onStop() {
        super.onStop()
        // Clearing the field lets the next onStart subscribe afresh.
        mDialogsSubscription?.unsubscribe()
        mDialogsSubscription = null
    }

    override fun loadDialogs() {
        // Two reads run in parallel, and both are added to the inherited mSubscriptions.
        val dbSubscription = ChatHelper.getChatsFromDb()
                .compose(RxUtils.applySingleSchedulers<List<ChatModel>>())
                .subscribe(
                        { dialog -> view.refreshDialogs(ArrayList(toViewModelList(dialog))) },
                        { e -> Log.e(TAG, e.message, e) }
                )
        mSubscriptions.add(dbSubscription)
        mSubscriptions.add(ChatHelper.getQBDialogs()
                .compose(RxUtils.applySingleSchedulers<List<ChatModel>>())
                .subscribe(
                        { dialog ->
                            dbSubscription.unsubscribe()
                            // Unsubscribing the stored read first keeps a late database result
                            // from overwriting this fresher list. If the database result was
                            // already delivered, that call does nothing.
                            view.refreshDialogs(ArrayList(toViewModelList(dialog)))
                        },
                        { e ->
                            Log.e(TAG, e.message, e)
                            // Only a failure of this second read is reported to the view. A
                            // database read error is just logged.
                            view.loadingDialogsError(e)
                        })
        )
    }

    override fun clearDialogs(chats: List<ChatModel>) {
        mSubscriptions.add(
                interactor.clearChats(chats).applySchedulers()
                        .subscribe(
                                {
                                    // The view gets the ids of all chats passed in, not models.
                                    view.clearDialogsMessages(chats.map { it.chatId })
                                    view.finishActionMode()
                                },
                                Action1<Throwable> {
                                            // Action mode ends on both paths.
                                            e: Throwable ->
                                    Log.e(TAG, e.message, e)
                                    // Every clear failure shows the same network message, whatever
                                    // the cause.
                                    Toaster.shortToast(R.string.NetNotReachableError)
                                    view.finishActionMode()
                                })
        )
    }

    override fun removeDialogs(chats: List<ChatModel>) {
        // Chats leave the view only on success, while action mode always ends.
        mSubscriptions.add(interactor.deleteChats(chats).applySchedulers()
                .subscribe(
                        {
                            view.finishActionMode()
                            // Action mode ends before the ids are removed from the view.
                            view.removeDialogs(chats.map { it.chatId })
                        },
                        { e ->
                            view.finishActionMode()
                            // Deletion errors are not logged, only shown as the network toast.
                            Toaster.shortToast(R.string.NetNotReachableError)
                        }))
    }

    /**
     * Wraps each ChatModel one to one in the same order, and an empty input gives an empty list.
     */
    private fun toViewModelList(list: List<ChatModel>): List<DialogsAdapter.ChatViewModel> = list.map { DialogsAdapter.ChatViewModel(it) }

    companion object {
        /**
         * Gives a log tag such as "#HABAR HabarDialogPresenter".
         */
        val TAG = "#HABAR " + HabarDialogPresenter::class.java.simpleName
    }
}
