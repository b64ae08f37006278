/*
 * Shows video attachment messages in a chat RecyclerView and drives their download and send jobs
 * from the row buttons. The delegate claims video items, builds ViewHolders with the listeners it
 * was given, and works out whether a date header is needed before calling bind. bind picks which
 * progress, send, download and play buttons are visible from the attachment status, loads the
 * preview with Glide, and may start a download job on its own when the data restriction settings
 * allow it. Holders put weak references to themselves into the shared ChatContentInfo maps, keyed
 * by attachment URL for downloads and by message id for sends, and they implement the progress
 * callbacks that update the two progress buttons.
 */
package com.syrera.habar.chat.adapter

import android.net.Uri
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.syrera.habar.Constants
import com.syrera.habar.R
import com.syrera.habar.base.models.MessageStatus
import com.syrera.habar.base.models.MessageType
import com.syrera.habar.chat.CirclePlayButton
import com.syrera.habar.chat.CircleProgressButton
import com.syrera.habar.chat.CircleSendButton
import com.syrera.habar.chat.DownloadAttachButtonView
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.services.chatjob.ChatContentInfo
import com.syrera.habar.services.chatjob.DownloadAttachmentJob
import com.syrera.habar.services.chatjob.SendMessagesJob
import com.syrera.habar.settings.data_restriction.DataRestrictionKey
import com.syrera.habar.settings.data_restriction.DataRestrictionType
import com.syrera.habar.utils.NetworkConnectivityManager
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.utils.extensions.setColor
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate
import com.makeramen.roundedimageview.RoundedImageView
import com.quickblox.chat.model.QBChatDialog
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.UUID

/**
 * Adapter delegate for video attachment rows. All constructor values are handed unchanged to each
 * ViewHolder it creates, so every row of one adapter shares the same dialog, current user and
 * click callbacks.
 */
class ChatVideoDelegate(
        private val isPrivate: Boolean,
        val currentUserId: Int,
        val chatDialog: QBChatDialog,
        private val onLongClickListener: (ChatMessageViewModel) -> Unit,
        private val onClickListener: (ChatMessageViewModel) -> Unit,
        private val onResendClickListener: (ChatMessageViewModel) -> Unit
) :
        AdapterDelegate<List<ChatMessageViewModel>>() {

    companion object {
        private val TAG = "#HABAR " + ChatVideoDelegate::class.java.simpleName
    }

    /**
     * Claims a position only when its message type is VIDEO_ATTACHMENT, so other delegates handle
     * every other message type.
     */
    override fun isForViewType(items: List<ChatMessageViewModel>, position: Int): Boolean {
        return items[position].messageType == MessageType.VIDEO_ATTACHMENT
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        // The parent is passed for layout params, but attachToRoot is false because RecyclerView
        // adds the row view itself.
        val holder = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_chat_video_attachment, parent, false)
        return ViewHolder(holder, isPrivate, currentUserId, chatDialog, onLongClickListener, onClickListener, onResendClickListener)
    }

    override fun onBindViewHolder(items: List<ChatMessageViewModel>, position: Int, holder: RecyclerView.ViewHolder, payloads: List<Any>) {
        val m = items[position]
        // The first item has no previous message, so it always gets a date header.
        val prevItem = if (position > 0) items[position - 1] else null
        // The date header is shown unless the previous message falls on the same calendar day
        var isDate = true
        if (prevItem != null) {
            // One Calendar from getInstance() is reused for both messages, so "same day" is judged
            // in the device's default time zone and locale.
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = prevItem.message.date.time
            val prevYear = calendar.get(Calendar.YEAR)
            val prevDay = calendar.get(Calendar.DAY_OF_YEAR)
            calendar.timeInMillis = m.message.date.time
            // Both the year and the day of the year are compared.
            if (prevYear == calendar.get(Calendar.YEAR) && prevDay == calendar.get(Calendar.DAY_OF_YEAR)) {
                isDate = false
            }
        }
        (holder as ChatVideoDelegate.ViewHolder).bind(m, prevItem, isDate)
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        // setIsRecyclable is counted by RecyclerView, so this call and the true call in
        // onViewDetachedFromWindow must stay paired; an unmatched false keeps the holder out of
        // the recycle pool.
        holder.setIsRecyclable(false)
        super.onViewAttachedToWindow(holder)
    }

    /**
     * The holder parameter is nullable in this override, hence the safe call.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder?) {
        holder?.setIsRecyclable(true)
        super.onViewDetachedFromWindow(holder)
    }


    /**
     * Row holder that also receives download and sending progress. Only the resend listener is
     * kept here; the other listeners and settings go to MessageViewHolder.
     */
    inner class ViewHolder(view: View,
                           isPrivate: Boolean,
                           currentUserId: Int,
                           chatDialog: QBChatDialog,
                           onLongClickListener: (ChatMessageViewModel) -> Unit,
                           onClickListener: (ChatMessageViewModel) -> Unit,
                           private val onResendClickListener: (ChatMessageViewModel) -> Unit) : MessageViewHolder(view, isPrivate, currentUserId, chatDialog, onLongClickListener, onClickListener), ContentProgressListener {

        override fun onDownloadProgressChanged(progress: Int) {
            // Updates the same button that the RECEIVING branch of bind shows with progress reset
            // to 0.
            itemView.findViewById<CircleProgressButton>(R.id.circleProgressButton).setProgress(progress, true)
        }

        override fun onSendingProgressChanged(progress: Int) {
            // Updates the sending progress button that the SENDING branch of bind shows.
            itemView.findViewById<CircleProgressButton>(R.id.circleSendingProgressButton).setProgress(progress, true)

        }

        override fun setColorToStatus(statusView: ImageView) {
            // The status icon is always tinted white, whatever the message status.
            statusView.setColor(R.color.white)
        }

        fun bind(item: ChatMessageViewModel, prevMessage: ChatMessageViewModel?, isDate: Boolean) {
            // Throws ClassCastException if the item is not a ChatVideoMessageViewModel. The common
            // header views are looked up and set first, then the resend button, and only then the
            // status-specific buttons.
            val m = item as ChatVideoMessageViewModel
            val chatMessage = item.message

            val statusView = itemView.findViewById<ImageView>(R.id.ivStatus)
            val container = itemView.findViewById<ConstraintLayout>(R.id.container)
            val nameView = itemView.findViewById<TextView>(R.id.tvName)
            val dateView = itemView.findViewById<TextView>(R.id.tvDate)
            val timeView = itemView.findViewById<TextView>(R.id.tvTime)
            val selectView = itemView.findViewById<FrameLayout>(R.id.view_select)
            initViews(item, prevMessage, isDate, statusView, container, nameView, dateView, timeView, selectView)

            val itemChatImageResend = itemView.findViewById<ImageView>(R.id.itemChatImageResend)
            val rootView = itemView.findViewById<ConstraintLayout>(R.id.item_chat_attachment_root_view)
            initResendButton(itemChatImageResend, container, item, rootView)
            // Name text is black for outgoing messages and white otherwise.
            itemView.findViewById<TextView>(R.id.tvName).setTextColor(ContextCompat.getColor(itemView.context, if (isOutgoing(chatMessage)) R.color.black else R.color.white))
            itemView.findViewById<DownloadAttachButtonView>(R.id.downloadButton).setSize(m.sizeAsStr)

            // Each status shows one set of controls: SENDING shows sending progress, RECEIVING
            // shows download progress, RECEIVED and SENDED show play, and PENDING shows send or
            // download depending on the sender.
            when (m.attachStatus) {
                MessageStatus.SENDING -> {
                    itemView.findViewById<CircleSendButton>(R.id.circleSendButton).makeGone()
                    itemView.findViewById<CircleProgressButton>(R.id.circleSendingProgressButton).makeVisible()
                    itemView.findViewById<CircleProgressButton>(R.id.circleSendingProgressButton).setProgress(0, false)
                    itemView.findViewById<CirclePlayButton>(R.id.circlePlayButton).makeGone()
                    itemView.findViewById<CircleProgressButton>(R.id.circleProgressButton).makeGone()
                    itemView.findViewById<DownloadAttachButtonView>(R.id.downloadButton).makeGone()
                    // The holder is registered under the message id, the same key the send button
                    // and the sending cancel handler use.
                    ChatContentInfo.sendingItemsForUpdate[chatMessage.id] = WeakReference(this)
                }
                MessageStatus.PENDING -> {
                    itemView.findViewById<CircleProgressButton>(R.id.circleSendingProgressButton).makeGone()
                    itemView.findViewById<CirclePlayButton>(R.id.circlePlayButton).makeGone()
                    itemView.findViewById<CircleProgressButton>(R.id.circleProgressButton).makeGone()
                    itemView.findViewById<CircleSendButton>(R.id.circleSendButton).makeVisible()
                    // In PENDING, the current user's own message gets the send button and a
                    // message from anyone else gets the download button. For another sender, the
                    // send button shown just above is hidden again here.
                    if (chatMessage.senderId == currentUserId) {
                        itemView.findViewById<DownloadAttachButtonView>(R.id.downloadButton).makeGone()
                        itemView.findViewById<CircleSendButton>(R.id.circleSendButton).makeVisible()
                    } else {
                        itemView.findViewById<DownloadAttachButtonView>(R.id.downloadButton).makeVisible()
                        itemView.findViewById<CircleSendButton>(R.id.circleSendButton).makeGone()
                    }
                }
                MessageStatus.RECEIVING -> {
                    itemView.findViewById<CircleSendButton>(R.id.circleSendButton).makeGone()
                    itemView.findViewById<CircleProgressButton>(R.id.circleSendingProgressButton).makeGone()
                    itemView.findViewById<DownloadAttachButtonView>(R.id.downloadButton).makeGone()
                    itemView.findViewById<CirclePlayButton>(R.id.circlePlayButton).makeGone()
                    itemView.findViewById<CircleProgressButton>(R.id.circleProgressButton).setProgress(0, false)
                    itemView.findViewById<CircleProgressButton>(R.id.circleProgressButton).makeVisible()
                    // Download entries are keyed by attachment URL, not by message id, which
                    // matches the auto-download and manual download paths below.
                    ChatContentInfo.downloadingItemsForUpdate[m.url] = WeakReference(this)
                }
                MessageStatus.RECEIVED -> {
                    itemView.findViewById<CircleSendButton>(R.id.circleSendButton).makeGone()
                    itemView.findViewById<CircleProgressButton>(R.id.circleSendingProgressButton).makeGone()
                    itemView.findViewById<DownloadAttachButtonView>(R.id.downloadButton).makeGone()
                    itemView.findViewById<CircleProgressButton>(R.id.circleProgressButton).makeGone()
                    itemView.findViewById<CirclePlayButton>(R.id.circlePlayButton).makeVisible()
                }
                MessageStatus.SENDED -> {
                    itemView.findViewById<CircleSendButton>(R.id.circleSendButton).makeGone()
                    itemView.findViewById<CircleProgressButton>(R.id.circleSendingProgressButton).makeGone()
                    itemView.findViewById<CircleProgressButton>(R.id.circleProgressButton).makeGone()
                    itemView.findViewById<DownloadAttachButtonView>(R.id.downloadButton).makeGone()
                    itemView.findViewById<CirclePlayButton>(R.id.circlePlayButton).makeVisible()
                }
                else -> {
                    itemView.findViewById<CircleSendButton>(R.id.circleSendButton).makeGone()
                    itemView.findViewById<CircleProgressButton>(R.id.circleSendingProgressButton).makeGone()
                    itemView.findViewById<CircleProgressButton>(R.id.circleProgressButton).makeGone()
                    itemView.findViewById<DownloadAttachButtonView>(R.id.downloadButton).makeGone()
                }
            }

            // DiskCacheStrategy.ALL caches both the source and the resized preview. override()
            // requests a square of PREFERRED_IMAGE_SIZE_PREVIEW, and dontTransform() skips
            // transformations Glide would otherwise apply.
            Glide.with(itemView.context).load(Uri.parse(m.previewPath))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(Constants.PREFERRED_IMAGE_SIZE_PREVIEW, Constants.PREFERRED_IMAGE_SIZE_PREVIEW)
                    .dontTransform()
                    .into(itemView.findViewById<RoundedImageView>(R.id.rivImageView))

            // Only the first attachment is checked. With no attachments, attachment?.localPath is
            // null, isNullOrEmpty() is true, and the video is treated as not yet downloaded.
            val attachment = chatMessage.attachmentModels.firstOrNull()

            // Starts the download on its own when the data restriction settings allow it
            if (!ChatContentInfo.downloadingMessages.containsKey(m.url) && attachment?.localPath.isNullOrEmpty()) {
                val prefs = SharedPrefsHelper.getInstance()
                // The download button is shown first and is hidden again only if the automatic
                // download below actually starts. This overrides whatever the status branch chose.
                itemView.findViewById<DownloadAttachButtonView>(R.id.downloadButton).makeVisible()
                val isConnectedToWiFi = NetworkConnectivityManager.isConnectedToWiFi()
                val isConnectedToMobile= NetworkConnectivityManager.isConnectedToMobile()
                // With no saved preference, videos auto-download only on Wi-Fi. With WI_FI while
                // on mobile data only, neither condition matches and the download button stays
                // visible.
                val type = DataRestrictionType.from(prefs[DataRestrictionKey.VIDEO.text, DataRestrictionType.WI_FI.type])
                // The comparison below is strict. With the default 50000 limit, a size of 50000
                // does not auto-download, while 49999 does.
                val maxMediaFileSize = prefs[DataRestrictionKey.MAX_FILE_SIZE.text, 50000]
                if ((type == DataRestrictionType.WI_FI && isConnectedToWiFi)||(type == DataRestrictionType.WIFI_AND_MOBILE && (isConnectedToMobile || isConnectedToWiFi)))
                    if(m.size<maxMediaFileSize) {
                        // The analytics event is logged with true here and with false in the
                        // manual download handler.
                        AnalyticsService.asyncLogDownloadAttachmentEvent(m.analyticsSizeStr, true, chatDialog.type.code, ChatMessageViewModel.getAnalyticsNameByType(chatMessage.type))
                        val persistableBundle = PersistableBundleCompat()
                        persistableBundle.putString(DownloadAttachmentJob.ARG_DOWNLOAD_URL, m.url)
                        persistableBundle.putString(DownloadAttachmentJob.ARG_DIR, "VIDEO")
                        // A random UUID file name gives each download a distinct file name in the
                        // VIDEO directory.
                        persistableBundle.putString(DownloadAttachmentJob.ARG_FILE_NAME, UUID.randomUUID().toString())

                        // Both maps are filled before the job is scheduled. Because
                        // downloadingMessages now contains the URL, a later bind of this row fails
                        // the containsKey check and does not start a second download.
                        ChatContentInfo.downloadingItemsForUpdate[m.url] = WeakReference(this)
                        ChatContentInfo.downloadingMessages[m.url] = m.message
                        // startNow() asks the job library to run the job right away instead of
                        // within a time window.
                        JobRequest.Builder(DownloadAttachmentJob.TAG)
                                .addExtras(persistableBundle)
                                .startNow()
                                .build()
                                .schedule()
                        itemView.findViewById<DownloadAttachButtonView>(R.id.downloadButton).makeGone()
                        itemView.findViewById<CircleProgressButton>(R.id.circleProgressButton).makeVisible()
                    }

            }
            itemView.findViewById<ImageView>(R.id.itemChatImageResend).setOnClickListener {
                // Resend is delegated to the callback with the original view model.
                onResendClickListener.invoke(item)
            }

            // Manual download repeats the steps of the automatic path, but without the network or
            // size checks, and it resets the progress button to 0 before showing it.
            itemView.findViewById<DownloadAttachButtonView>(R.id.downloadButton).setOnClickListener {
                AnalyticsService.asyncLogDownloadAttachmentEvent(m.analyticsSizeStr, false, chatDialog.type.code, ChatMessageViewModel.getAnalyticsNameByType(chatMessage.type))
                val persistableBundle = PersistableBundleCompat()
                persistableBundle.putString(DownloadAttachmentJob.ARG_DOWNLOAD_URL, m.url)
                persistableBundle.putString(DownloadAttachmentJob.ARG_DIR, "VIDEO")
                persistableBundle.putString(DownloadAttachmentJob.ARG_FILE_NAME, UUID.randomUUID().toString())

                ChatContentInfo.downloadingItemsForUpdate[m.url] = WeakReference(this)
                ChatContentInfo.downloadingMessages[m.url] = m.message
                JobRequest.Builder(DownloadAttachmentJob.TAG)
                        .addExtras(persistableBundle)
                        .startNow()
                        .build()
                        .schedule()
                itemView.findViewById<DownloadAttachButtonView>(R.id.downloadButton).makeGone()
                itemView.findViewById<CircleProgressButton>(R.id.circleProgressButton).setProgress(0, false)
                itemView.findViewById<CircleProgressButton>(R.id.circleProgressButton).makeVisible()
            }

            itemView.findViewById<CircleSendButton>(R.id.circleSendButton).setOnClickListener {
                // Without a connection the click does nothing and the row stays in its current
                // state. When connected, the send job gets only the message id, and the holder is
                // registered for sending progress after the job is scheduled.
                if (NetworkConnectivityManager.isConnected()) {
                    val persistableBundle = PersistableBundleCompat()
                    persistableBundle.putString(SendMessagesJob.ARG_MESSAGE_ID, chatMessage.id)
                    JobRequest.Builder(SendMessagesJob.TAG)
                            .addExtras(persistableBundle)
                            .startNow()
                            .build()
                            .schedule()
                    ChatContentInfo.sendingItemsForUpdate[chatMessage.id] = WeakReference(this@ViewHolder)
                }
            }

            itemView.findViewById<CircleProgressButton>(R.id.circleProgressButton).setOnClickListener {
                // Tapping download progress sets canceled on the running job found by URL. If no
                // job is stored for that URL, the tap is a no-op.
                val job = ChatContentInfo.downloadingJobs[m.url]
                job?.canceled = true
            }
            itemView.findViewById<CircleProgressButton>(R.id.circleSendingProgressButton).setOnClickListener {
                // Tapping sending progress looks the job up by message id and asks it to cancel.
                // If no job is stored for that id, nothing happens.
                val job = ChatContentInfo.sendingJobs[m.message.id]
                job?.cancelSending()
            }

        }
    }
}
