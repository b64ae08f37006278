/*
 * Keeps stored chat messages in step with read and delivery receipts from the QuickBlox chat
 * listener. Each callback loads the message by id and adds the user's id to its read or delivered
 * list if it is not already there. It then saves the message on the io scheduler and reports the
 * change through an EventBus MessageStatusChanged post and DialogsManager. The delivery path also
 * moves a PENDING message to SENDED, saving it a second time before notifying. Any error in either
 * chain is printed and shown as a short toast.
 */
package com.syrera.habar.chat

import android.util.Log
import com.syrera.habar.base.models.MessageStatus
import com.syrera.habar.chat.managers.DialogsManager
import com.syrera.habar.database.MessageHelper
import com.syrera.habar.database.MessageModelEntity
import com.syrera.habar.database.repositories.MessageRepositoryImpl
import com.syrera.habar.events.MessageStatusChanged
import com.syrera.habar.utils.RxUtils
import com.syrera.habar.utils.Toaster
import com.quickblox.chat.listeners.QBMessageStatusListener
import org.greenrobot.eventbus.EventBus
import rx.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class MessageStatusEventListener : QBMessageStatusListener {

    companion object {
        private val TAG = "#HABAR " + MessageStatusEventListener::class.java.simpleName
    }

    private val dialogsManager: DialogsManager = DialogsManager.getInstance()

    override fun processMessageRead(messageId: String?, dialogId: String?, userId: Int?) {
        // The filter drops a receipt whose user is already in readIds, so a repeated receipt saves
        // nothing and posts no event.
        MessageHelper.getMessageById(messageId)
            .filter {!it.readIds.contains(userId)}
            .doOnNext { messageModelEntity ->
                val uniqueIds = HashSet<Int?>(messageModelEntity.readIds)
                // Copying through a HashSet also removes any duplicate ids already in the list,
                // but the stored order is not kept.
                uniqueIds.add(userId)
                messageModelEntity.readIds = ArrayList(uniqueIds)
            }
            .flatMap { MessageHelper.save(it) }
            .subscribeOn(Schedulers.io())
            .subscribe({ messageModel ->
                if (messageModel.senderId != userId) {
                    // Nothing is posted when the receipt's user is the message's own sender.
                    EventBus.getDefault().post(MessageStatusChanged(messageModel))
                    dialogsManager.notifyMessageStatusUpdated(messageModel)
                }
            }, { throwable ->
                throwable.printStackTrace()
                // Failures are not retried; the user only sees the exception message as a toast.
                Toaster.shortToast(throwable.message)
            })
    }

    override fun processMessageDelivered(messageId: String?, dialogId: String?, userId: Int?) {
        MessageHelper.getMessageById(messageId)
            .filter {!it.deliveredIds.contains(userId)}
            .doOnNext { messageModelEntity ->
                val uniqueIds = HashSet<Int?>(messageModelEntity.deliveredIds)
                uniqueIds.add(userId)
                messageModelEntity.deliveredIds = ArrayList(uniqueIds)
            }
            .flatMap { MessageHelper.save(it) }
            .subscribeOn(Schedulers.io())
            .subscribe({ messageModel ->
                if (messageModel.status == MessageStatus.PENDING.code) {
                    (messageModel as MessageModelEntity).status = MessageStatus.SENDED.code
                    // A delivery receipt on a PENDING message marks it SENDED and saves it again.
                    // Notification waits for that save, delayed 100 ms, and unlike the else branch
                    // it does not check the sender.
                    MessageRepositoryImpl().saveMessage(messageModel)
                        .delay(100, TimeUnit.MILLISECONDS)
                        .compose(RxUtils.applySingleSchedulers())
                        .subscribe({ message ->
                            EventBus.getDefault().post(MessageStatusChanged(message))
                            dialogsManager.notifyMessageStatusUpdated(message)
                        }, { it ->
                            Log.e(TAG, it.message, it)
                        })
                } else {
                    // Messages already past PENDING are only announced, under the same sender
                    // check as the read path.
                    if (messageModel.senderId != userId) {
                        EventBus.getDefault().post(MessageStatusChanged(messageModel))
                        dialogsManager.notifyMessageStatusUpdated(messageModel)
                    }
                }
            }, { throwable ->
                throwable.printStackTrace()
                Toaster.shortToast(throwable.message)
            })
    }
}
