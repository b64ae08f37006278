/*
 * Renders image-attachment chat messages in a RecyclerView built from adapter delegates. The
 * delegate claims each item whose type is IMAGE_ATTACHMENT, inflates the layout, works out whether
 * a date header is due and hands the item to ViewHolder.bind. The holder picks which of the send,
 * download and two progress controls to show from the attachment status, loads the preview with
 * Glide, and may start a download job when the saved photo data restriction allows the current
 * network. It also highlights the search query in the caption. Progress reaches the holder through
 * weak references kept in ChatContentInfo maps, keyed by url for downloads and by message id for
 * sends, and the running jobs are looked up in the same object when they are cancelled.
 */
package com.syrera.habar.chat.adapter

import android.graphics.Color
import android.net.Uri
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.syrera.habar.Constants
import com.syrera.habar.R
import com.syrera.habar.base.models.MessageStatus
import com.syrera.habar.base.models.MessageType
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
import com.quickblox.chat.model.QBChatDialog
import kotlinx.android.synthetic.main.item_chat_image_attachment.view.*
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.UUID

/**
 * One instance serves every image row of a dialog. The three listeners are passed on to each
 * holder, and query, which is a val, stays fixed for the delegate's lifetime; a null query turns
 * caption highlighting off.
 */
class ChatImageDelegate(
    private val isPrivate: Boolean,
    val currentUserId: Int,
    val chatDialog: QBChatDialog,
    private val onLongClickListener: (message: ChatMessageViewModel) -> Unit,
    private val onClickListener: (message: ChatMessageViewModel) -> Unit,
    private val onResendClickListener: (message: ChatMessageViewModel) -> Unit,
    private val query: String?
) : AdapterDelegate<List<ChatMessageViewModel>>() {

    /**
     * Only the message type is checked, so position must be a valid index into items or the lookup
     * throws.
     */
    override fun isForViewType(items: List<ChatMessageViewModel>, position: Int): Boolean =
        items[position].messageType == MessageType.IMAGE_ATTACHMENT

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_chat_image_attachment,
            parent, false)
        return ViewHolder(
            view, isPrivate, currentUserId, chatDialog, query,
            onLongClickListener,
            onClickListener,
            onResendClickListener)
    }

    override fun onBindViewHolder(
        items: List<ChatMessageViewModel>,
        position: Int,
        holder: RecyclerView.ViewHolder,
        payloads: List<Any>
    ) {
        // The cast holds only for holders made by onCreateViewHolder above.
        val viewHolder = holder as ViewHolder
        viewHolder.apply {
            val item = items[position]
            val message = item.message
            // At position 0 getOrNull returns null, which takes the else branch and forces the
            // date header on.
            val prevItem = items.getOrNull(position - 1)

            // A date header is shown when the day differs from the previous message. DAY_OF_YEAR
            // and YEAR in the default time zone are compared. The first item always shows a date.
            val showDate = if (prevItem != null) {
                // One Calendar is reused for both timestamps. Messages on day 200 of one year and
                // day 200 of the next have equal DAY_OF_YEAR values but different YEAR values, so
                // the header is still shown.
                val cal = Calendar.getInstance()
                cal.timeInMillis = prevItem.message.date.time
                val dayPrev = cal.get(Calendar.DAY_OF_YEAR)
                val yearPrev = cal.get(Calendar.YEAR)
                cal.timeInMillis = message.date.time
                val dayCurrent = cal.get(Calendar.DAY_OF_YEAR)
                val yearCurrent = cal.get(Calendar.YEAR)
                dayPrev != dayCurrent || yearPrev != yearCurrent
            } else true

            // prevItem is passed on as well as the computed flag, so the shared initViews also
            // gets the neighbouring message.
            bind(item, prevItem, showDate)
        }
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        // A holder is kept out of the recycle pool while it is on screen, and the detach override
        // below makes it recyclable again, so the two calls must stay paired.
        holder.setIsRecyclable(false)
        super.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder?) {
        holder?.setIsRecyclable(true)
        super.onViewDetachedFromWindow(holder)
    }

    /**
     * Download and send jobs reach this holder through the ContentProgressListener callbacks and
     * the weak references registered in bind. A holder that is no longer referenced elsewhere can
     * therefore still be collected.
     */
    inner class ViewHolder(
        itemView: View,
        isPrivate: Boolean, currentUserId: Int,
        chatDialog: QBChatDialog,
        query: String?,
        onLongClickListener: (message: ChatMessageViewModel) -> Unit,
        onClickListener: (message: ChatMessageViewModel) -> Unit,
        private val onResendClickListener: (message: ChatMessageViewModel) -> Unit
    ) :
        MessageViewHolder(itemView, isPrivate, currentUserId, chatDialog, onLongClickListener, onClickListener), ContentProgressListener {

        /**
         * Download progress drives circleProgressButton, while sending progress below drives the
         * separate circleSendingProgressButton.
         */
        override fun onDownloadProgressChanged(progress: Int) {
            itemView.circleProgressButton.apply {
                setProgress(progress, true)
            }
        }

        override fun onSendingProgressChanged(progress: Int) {
            itemView.circleSendingProgressButton.setProgress(progress, true)
        }

        /**
         * The status icon sits over the image, so it is tinted white instead of using the base
         * colour.
         */
        override fun setColorToStatus(statusView: ImageView) {
            statusView.setColor(R.color.white)
        }

        fun bind(item: ChatMessageViewModel, prevMessage: ChatMessageViewModel?, showDate: Boolean) {
            // The cast throws if an IMAGE_ATTACHMENT item is not a ChatImageMessageViewModel.
            val model = item as ChatImageMessageViewModel
            val message = item.message

            itemView.run {
                initViews(item, prevMessage, showDate, ivStatus, container, tvName, tvDate, tvTime, view_select)
                initResendButton(itemChatImageResend, container, item, item_chat_attachment_root_view)
                // The name is black on outgoing bubbles and white on all others.
                tvName.setTextColor(ContextCompat.getColor(context, if (isOutgoing(message)) R.color.black else R.color.white))
                // Every branch sets the visibility of each control it uses, because a reused
                // holder would otherwise keep the previous row's buttons.
                when (model.attachStatus) {
                    MessageStatus.SENDING -> {
                        makeGone(itemView.circleSendButton)
                        makeVisible(itemView.circleSendingProgressButton)
                        itemView.circleSendingProgressButton.setProgress(0, false)
                        makeGone(itemView.circleProgressButton)
                        makeGone(itemView.downloadButton)
                        // The holder is registered under the message id, so sending progress for
                        // this message updates this row through onSendingProgressChanged.
                        ChatContentInfo.sendingItemsForUpdate[message.id] = WeakReference(
                            this@ViewHolder)
                    }
                    MessageStatus.PENDING -> {
                        makeGone(itemView.circleSendingProgressButton)
                        makeGone(itemView.circleProgressButton)
                        makeVisible(itemView.circleSendButton)
                        // A pending message of the current user offers sending again. Any other
                        // sender, including a null senderId, gets the download button instead.
                        if (message.senderId != null && message.senderId == currentUserId) {
                            makeGone(itemView.downloadButton)
                            makeVisible(itemView.circleSendButton)
                        } else {
                            makeVisible(itemView.downloadButton)
                            makeGone(itemView.circleSendButton)
                        }
                    }
                    MessageStatus.RECEIVING -> {
                        makeGone(itemView.circleSendButton)
                        makeGone(itemView.circleSendingProgressButton)
                        makeGone(itemView.downloadButton)
                        itemView.circleProgressButton.setProgress(0, false)
                        makeVisible(itemView.circleProgressButton)
                        // Downloads are keyed by url, not by message id, so every row bound to the
                        // same url registers under one entry and the last one bound wins.
                        ChatContentInfo.downloadingItemsForUpdate[model.url] = WeakReference(this@ViewHolder)
                    }
                    MessageStatus.RECEIVED -> {
                        makeGone(itemView.circleSendButton)
                        makeGone(itemView.circleSendingProgressButton)
                        makeGone(itemView.downloadButton)
                        makeGone(itemView.circleProgressButton)
                    }
                    MessageStatus.SENDED -> {
                        makeGone(itemView.circleSendButton)
                        makeGone(itemView.circleSendingProgressButton)
                        makeGone(itemView.circleProgressButton)
                        makeGone(itemView.downloadButton)
                    }
                    else -> {
                        makeGone(itemView.circleSendButton)
                        makeGone(itemView.circleSendingProgressButton)
                        makeGone(itemView.circleProgressButton)
                        makeGone(itemView.downloadButton)
                    }
                }

                // The preview is decoded at PREFERRED_IMAGE_SIZE_PREVIEW on both sides and cached
                // on disk in all forms, and dontTransform stops Glide from applying the
                // ImageView's scale transformation.
                Glide.with(context)
                    .load(Uri.parse(model.previewPath))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .override(Constants.PREFERRED_IMAGE_SIZE_PREVIEW, Constants.PREFERRED_IMAGE_SIZE_PREVIEW)
                    .dontTransform()
                    .into(rivImageView)

                // Only the first attachment is examined. A message without attachments counts as
                // having no local file, so it also reaches the download logic.
                val attachment = message.attachmentModels.firstOrNull()
                // downloadingMessages is filled just before a job is scheduled, so rebinding the
                // same row while its download runs does not schedule a second job.
                val alreadyInProgress = ChatContentInfo.downloadingMessages.containsKey(model.url)
                // The download button is shown when nothing is stored locally and no download
                // for this url is running, and stays when the restriction blocks the automatic start.
                if (!alreadyInProgress && (attachment?.localPath.isNullOrEmpty())) {
                    val sharedPrefsHelper = SharedPrefsHelper.getInstance()
                    makeVisible(itemView.downloadButton)

                    val isConnectedToWiFi = NetworkConnectivityManager.isConnectedToWiFi()
                    val isConnectedToMobile = NetworkConnectivityManager.isConnectedToMobile()

                    // With nothing stored, the restriction defaults to WIFI_AND_MOBILE. A stored
                    // WI_FI setting while only mobile data is connected fails both tests, so the
                    // download button stays visible.
                    val dataRestrictionType = sharedPrefsHelper.get(DataRestrictionKey.PHOTO.text,
                        DataRestrictionType.WIFI_AND_MOBILE.type)
                    val dataRestrictionKey = DataRestrictionType.from(dataRestrictionType)

                    // start the download automatically when the photo data restriction allows the current network
                    if ((dataRestrictionKey == DataRestrictionType.WI_FI && isConnectedToWiFi)
                        || (dataRestrictionKey == DataRestrictionType.WIFI_AND_MOBILE && (isConnectedToMobile || isConnectedToWiFi) )) {
                        // The true flag marks an automatic start; the manual download click below
                        // passes false.
                        AnalyticsService.asyncLogDownloadAttachmentEvent(
                            model.analyticsSizeStr,
                            true,
                            chatDialog.type.code,
                            ChatMessageViewModel.getAnalyticsNameByType(message.type)
                        )

                        // Both ChatContentInfo maps are written before the job is scheduled, and
                        // downloadingMessages is the map the alreadyInProgress check reads on the
                        // next bind.
                        PersistableBundleCompat().apply {
                            putString(DownloadAttachmentJob.ARG_DOWNLOAD_URL, model.url)
                            putString(DownloadAttachmentJob.ARG_DIR, "IMAGES")
                            // Each scheduled download gets a fresh random file name in the IMAGES
                            // directory.
                            putString(DownloadAttachmentJob.ARG_FILE_NAME, UUID.randomUUID().toString())

                            ChatContentInfo.downloadingItemsForUpdate[model.url] = WeakReference(this@ViewHolder)
                            ChatContentInfo.downloadingMessages[model.url] = model.message
                            JobRequest.Builder(DownloadAttachmentJob.TAG)
                                .addExtras(this)
                                .startNow()
                                .build()
                                .schedule()
                        }

                        makeGone(itemView.downloadButton)
                        makeVisible(itemView.circleProgressButton)
                    }
                }

                val text = model.text
                if (text.isNullOrBlank()) {
                    makeGone(itemView.itemChatAttachmentTextView)
                } else {
                    // The match is case-insensitive and only the first occurrence is marked. For
                    // the text "Hello World" and the query "world", the index is 6 and the span
                    // covers 6 to 11.
                    itemView.itemChatAttachmentTextView.text =
                            if (query != null && text.toUpperCase()
                                .indexOf(query.toUpperCase())
                                != -1) {
                                // toUpperCase can change the length of some strings, so the span
                                // range may not fit the original text. Any throw falls back to the
                                // unhighlighted text.
                                try {
                                    val spannable = SpannableString(text)
                                    val start = text.toUpperCase()
                                        .indexOf(query.toUpperCase())
                                    spannable.setSpan(
                                        BackgroundColorSpan(Color.YELLOW),
                                        start,
                                        start + query.length,
                                        0
                                    )
                                    spannable
                                } catch (t: Throwable) {
                                    text
                                }
                            } else {
                                text
                            }

                    makeVisible(itemView.itemChatAttachmentTextView)
                }

                // Listeners are set again on every bind so that they capture the item currently
                // shown rather than the one bound earlier.
                itemChatImageResend.setOnClickListener {
                    onResendClickListener(item)
                }

                // This is the manual counterpart of the automatic download above. It has the same
                // job extras and map updates, and it also resets the progress circle to 0 before
                // showing it.
                itemView.downloadButton.setOnClickListener {
                    AnalyticsService.asyncLogDownloadAttachmentEvent(
                        model.analyticsSizeStr,
                        false,
                        chatDialog.type.code,
                        ChatMessageViewModel.getAnalyticsNameByType(message.type)
                    )

                    PersistableBundleCompat().apply {
                        putString(DownloadAttachmentJob.ARG_DOWNLOAD_URL, model.url)
                        putString(DownloadAttachmentJob.ARG_DIR, "IMAGES")
                        putString(DownloadAttachmentJob.ARG_FILE_NAME, UUID.randomUUID().toString())

                        ChatContentInfo.downloadingItemsForUpdate[model.url] = WeakReference(this@ViewHolder)
                        ChatContentInfo.downloadingMessages[model.url] = model.message
                        JobRequest.Builder(DownloadAttachmentJob.TAG)
                            .addExtras(this)
                            .startNow()
                            .build()
                            .schedule()
                    }

                    makeGone(itemView.downloadButton)
                    itemView.circleProgressButton.setProgress(0, false)
                    makeVisible(itemView.circleProgressButton)
                }

                // The send job is scheduled only while a connection exists; otherwise the click
                // does nothing. After scheduling, the holder is registered for sending progress.
                itemView.circleSendButton.setOnClickListener {
                    if (NetworkConnectivityManager.isConnected()) {
                        PersistableBundleCompat().apply {
                            putString(SendMessagesJob.ARG_MESSAGE_ID, message.id)

                            JobRequest.Builder(SendMessagesJob.TAG)
                                .addExtras(this)
                                .startNow()
                                .build()
                                .schedule()
                        }

                        ChatContentInfo.sendingItemsForUpdate[message.id] = WeakReference(this@ViewHolder)
                    }
                }

                // The download is cancelled by setting the canceled flag on the job stored under
                // this url. If no job is stored, the click does nothing.
                itemView.circleProgressButton.setOnClickListener {
                    (ChatContentInfo.downloadingJobs[model.url] as DownloadAttachmentJob?)?.canceled = true
                }

                // The running send job is looked up by message id and told to cancel; if none is
                // stored, the click does nothing.
                itemView.circleSendingProgressButton.setOnClickListener {
                    (ChatContentInfo.sendingJobs[model.message.id] as SendMessagesJob?)?.cancelSending()
                }
            }
        }
    }

    companion object {
        private val TAG = "#HABAR ${ChatImageDelegate::class.java.simpleName}"
    }
}
