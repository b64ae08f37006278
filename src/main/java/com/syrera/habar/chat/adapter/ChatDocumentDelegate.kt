/*
 * Renders chat messages of type DOCUMENT_ATTACHMENT in a RecyclerView as an adapter delegate. The
 * delegate inflates item_chat_document, decides whether a date divider is needed and hands the
 * item to its ViewHolder. The ViewHolder fills the shared message parts through MessageViewHolder,
 * then shows the document name, details, icon and optional preview, and picks which of the send
 * and download buttons to show from the attachment status. It may start a download job on its own,
 * subject to the user's data restriction setting, and wires taps to start or cancel send and
 * download jobs. While an attachment is receiving or sending, the holder registers itself by weak
 * reference in the shared ChatContentInfo maps, keyed by URL or message id, so progress can be
 * pushed back into its buttons.
 */
package com.syrera.habar.chat.adapter

import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import com.syrera.habar.chat.DownloadProgressButton
import com.syrera.habar.chat.DownloadProgressButton.Companion.LoadingStatus
import com.syrera.habar.database.AttachmentModel
import com.syrera.habar.services.chatjob.ChatContentInfo
import com.syrera.habar.services.chatjob.DownloadAttachmentJob
import com.syrera.habar.services.chatjob.SendMessagesJob
import com.syrera.habar.settings.data_restriction.DataRestrictionKey
import com.syrera.habar.settings.data_restriction.DataRestrictionType
import com.syrera.habar.utils.FileTypeIconProvider
import com.syrera.habar.utils.NetworkConnectivityManager
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate
import com.makeramen.roundedimageview.RoundedImageView
import com.quickblox.chat.model.QBChatDialog
import java.lang.ref.WeakReference
import java.util.Calendar

/**
 * The constructor values are only handed on to each ViewHolder, so every document row shares one
 * set of flags, dialog and callbacks.
 */
class ChatDocumentDelegate(
        private val isPrivate: Boolean,
        val currentUserId: Int,
        val chatDialog: QBChatDialog,
        private val onLongClickListener: ((ChatMessageViewModel) -> Unit),
        private val onClickListener: ((ChatMessageViewModel) -> Unit),
        private val onResendClickListener: ((ChatMessageViewModel) -> Unit))
    : AdapterDelegate<List<ChatMessageViewModel>>() {

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_chat_document, parent, false),
                isPrivate, currentUserId, chatDialog,
                onLongClickListener, onClickListener, onResendClickListener)
    }

    /**
     * Only rows passing this check reach onBindViewHolder, which then relies on the item also
     * being a ChatDocumentMessageViewModel.
     */
    override fun isForViewType(items: List<ChatMessageViewModel>, position: Int): Boolean {
        return items[position].messageType === MessageType.DOCUMENT_ATTACHMENT
    }

    override fun onBindViewHolder(items: List<ChatMessageViewModel>,
                                  position: Int,
                                  holder: RecyclerView.ViewHolder,
                                  payloads: MutableList<Any>) {
        // The cast assumes this delegate created the holder; a holder from another delegate would
        // throw ClassCastException.
        val viewHolder = holder as ChatDocumentDelegate.ViewHolder
        val item = items[position]
        val message = item.message
        // previousItem is used for the divider check and is also passed through bind to initViews.
        val previousItem = if (position > 0) items[position - 1] else null
        var isDateDividerNeeded = true
        if (previousItem != null) {
            val calendarCurrent = Calendar.getInstance()
            val calendarPrevious = Calendar.getInstance()
            // Both calendars use the device default time zone, so the day boundary is local
            // midnight; the YEAR check keeps day 45 of one year from matching day 45 of the next.
            calendarCurrent.timeInMillis = previousItem.message.date.time
            calendarPrevious.timeInMillis = message.date.time
            // A divider appears when this message falls on a different calendar day than the
            // one above it; the first item always gets one.
            isDateDividerNeeded = calendarCurrent.get(Calendar.DAY_OF_YEAR) !=
                    calendarPrevious.get(Calendar.DAY_OF_YEAR) ||
                    calendarCurrent.get(Calendar.YEAR) != calendarPrevious.get(Calendar.YEAR)
        }
        viewHolder.bind(item, previousItem, position, isDateDividerNeeded)
    }

    /**
     * Besides binding, the holder is a ContentProgressListener: bind stores it in ChatContentInfo
     * so progress for its attachment can reach its buttons. Only the resend listener is kept here;
     * the other callbacks go to MessageViewHolder.
     */
    class ViewHolder(itemView: View,
                     isPrivate: Boolean,
                     currentUserId: Int,
                     chatDialog: QBChatDialog,
                     onLongClickListener: ((ChatMessageViewModel) -> Unit),
                     onClickListener: ((ChatMessageViewModel) -> Unit),
                     val onResendClickListener: ((ChatMessageViewModel) -> Unit))
        : MessageViewHolder(itemView, isPrivate, currentUserId, chatDialog,
            onLongClickListener, onClickListener), ContentProgressListener {

        /**
         * Receives download progress while this holder is stored in
         * ChatContentInfo.downloadingItemsForUpdate; the button is looked up on every call rather
         * than cached.
         */
        override fun onDownloadProgressChanged(progress: Int) {
            itemView.findViewById<DownloadProgressButton>(R.id.downloadButton)
                    .setProgress(progress, true)
        }

        /**
         * Counterpart for uploads, reached through sendingItemsForUpdate while the message is
         * SENDING or after a send tap.
         */
        override fun onSendingProgressChanged(progress: Int) {
            itemView.findViewById<DownloadProgressButton>(R.id.sendButton)
                    .setProgress(progress, true)
        }

        fun bind(item: ChatMessageViewModel, previousItem: ChatMessageViewModel?,
                 position: Int, isDateDividerNeeded: Boolean) {
            /* Common items */
            val chatItem = item as ChatDocumentMessageViewModel
            // Any earlier registration for this item's URL or message id is dropped first; the
            // status switch below re-adds it only for RECEIVING or SENDING, so an item that has
            // left those states stops getting progress through this entry.
            if (ChatContentInfo.downloadingItemsForUpdate.containsKey(chatItem.url)) {
                ChatContentInfo.downloadingItemsForUpdate.remove(chatItem.url)
            }
            if (ChatContentInfo.sendingItemsForUpdate.containsKey(chatItem.message.id)) {
                ChatContentInfo.sendingItemsForUpdate.remove(chatItem.message.id)
            }
            // initViews receives the views of this layout by id, so item_chat_document must
            // contain each of these ids, as it must for the resend button and root view below.
            super.initViews(item, previousItem,
                    isDateDividerNeeded,
                    ivStatus = itemView.findViewById(R.id.ivStatus),
                    container = itemView.findViewById(R.id.container),
                    tvName = itemView.findViewById(R.id.tvName),
                    tvDate = itemView.findViewById(R.id.tvDate),
                    tvTime = itemView.findViewById(R.id.tvTime),
                    selectView = itemView.findViewById(R.id.view_select))
            super.initResendButton(
                    resendButton = itemView.findViewById(R.id.itemChatDocumentResend),
                    container = itemView.findViewById(R.id.container),
                    messageVM = item,
                    constraintLayout = itemView.findViewById(R.id.item_chat_attachment_root_view))
            /* Unique items */
            val message = chatItem.message
            itemView.findViewById<TextView>(R.id.documentName).text = chatItem.documentName
            // Values are joined by single spaces, e.g. 3, 1.2 MB and PDF show as "3 1.2 MB PDF"; a
            // null part would appear as the text null.
            itemView.findViewById<TextView>(R.id.fileParams).text = "${chatItem.countOfPages} ${chatItem.size} ${chatItem.format}"
            itemView.findViewById<ImageView>(R.id.typeIcon).setImageResource(
                    FileTypeIconProvider.getIconResourceByFileName(chatItem.documentName))

            // Visibility is set in both branches because a recycled holder keeps the state of the
            // row it showed before.
            if(!chatItem.previewPath.isNullOrEmpty()){
                makeVisible(itemView.findViewById<RoundedImageView>(R.id.rivImageView))
                // Glide loads the preview from the stored path as a URI, caches it on disk and
                // sizes it to a PREFERRED_IMAGE_SIZE_PREVIEW square without applying a
                // transformation.
                Glide.with(itemView.context)
                        .load(Uri.parse(chatItem.previewPath))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .override(Constants.PREFERRED_IMAGE_SIZE_PREVIEW,
                                Constants.PREFERRED_IMAGE_SIZE_PREVIEW)
                        .dontTransform()
                        .into(itemView.findViewById<RoundedImageView>(R.id.rivImageView))
        } else{
                makeGone(itemView.findViewById<RoundedImageView>(R.id.rivImageView))
            }

            // Each branch sets both buttons for the same recycling reason; the auto-download block
            // after the switch can still show the download button again.
            when (chatItem.attachStatus) {
                // While receiving, the download button shows progress starting from zero and the
                // holder is registered under the attachment URL.
                MessageStatus.RECEIVING -> {
                    makeGone(itemView.findViewById<DownloadProgressButton>(R.id.sendButton))
                    itemView.findViewById<DownloadProgressButton>(R.id.downloadButton)
                            .loadingStatus = LoadingStatus.INPROGRESS
                    makeVisible(itemView.findViewById<DownloadProgressButton>(R.id.downloadButton))
                    itemView.findViewById<DownloadProgressButton>(R.id.downloadButton)
                            .setProgress(0, false)
                    ChatContentInfo.downloadingItemsForUpdate[chatItem.url] = WeakReference(this)
                }
                // While sending, the send button shows progress and the holder is registered under
                // the message id.
                MessageStatus.SENDING -> {
                    makeVisible(itemView.findViewById<DownloadProgressButton>(R.id.sendButton))
                    itemView.findViewById<DownloadProgressButton>(R.id.sendButton)
                            .loadingStatus = LoadingStatus.INPROGRESS
                    makeGone(itemView.findViewById<DownloadProgressButton>(R.id.downloadButton))
                    ChatContentInfo.sendingItemsForUpdate[chatItem.message.id] = WeakReference(this)
                }
                // A pending message from someone else waits to be downloaded, while one the
                // current user sent waits to be sent.
                MessageStatus.PENDING -> {
                    if (message.senderId != currentUserId) {
                        makeVisible(itemView.findViewById<DownloadProgressButton>(R.id.downloadButton))
                        itemView.findViewById<DownloadProgressButton>(R.id.downloadButton)
                                .loadingStatus = LoadingStatus.READY_TO_DOWNLOAD
                        makeGone(itemView.findViewById<DownloadProgressButton>(R.id.sendButton))
                    } else {
                        makeVisible(itemView.findViewById<DownloadProgressButton>(R.id.sendButton))
                        itemView.findViewById<DownloadProgressButton>(R.id.sendButton)
                                .loadingStatus = LoadingStatus.READY_TO_SEND
                        makeGone(itemView.findViewById<DownloadProgressButton>(R.id.downloadButton))
                    }
                }
                MessageStatus.SENDED -> {
                    makeGone(itemView.findViewById<DownloadProgressButton>(R.id.sendButton))
                    makeGone(itemView.findViewById<DownloadProgressButton>(R.id.sendButton))
                    makeGone(itemView.findViewById<DownloadProgressButton>(R.id.downloadButton))
                }

                MessageStatus.RECEIVED -> {
                    makeGone(itemView.findViewById<DownloadProgressButton>(R.id.sendButton))
                    makeGone(itemView.findViewById<DownloadProgressButton>(R.id.downloadButton))
                }
                else -> {
                    makeGone(itemView.findViewById<DownloadProgressButton>(R.id.sendButton))
                    makeGone(itemView.findViewById<DownloadProgressButton>(R.id.downloadButton))
                }
            }

            // Only the first attachment is checked; with no attachment its localPath reads as
            // null, which counts as not yet stored locally.
            val attachment: AttachmentModel? = message.attachmentModels.firstOrNull()
            //Download action processing
            if (!ChatContentInfo.downloadingMessages.containsKey(chatItem.url) &&
                    attachment?.localPath.isNullOrEmpty()) {
                val sharedPrefs = SharedPrefsHelper.getInstance()
                makeVisible(itemView.findViewById<DownloadProgressButton>(R.id.downloadButton))
                itemView.findViewById<DownloadProgressButton>(R.id.downloadButton)
                        .loadingStatus = LoadingStatus.READY_TO_DOWNLOAD

                val isMobileMode = NetworkConnectivityManager.isConnectedToMobile()
                val isWifiMode = NetworkConnectivityManager.isConnectedToWiFi()
                // The document restriction defaults to WI_FI when the user has not set one.
                val restrictionDocument = sharedPrefs.get(DataRestrictionKey.DOCUMENT.text,
                        DataRestrictionType.WI_FI.type)
                        .run { DataRestrictionType.from(this) }
                // Auto-download runs only when the setting allows the current network: WI_FI while
                // only on mobile data skips it and leaves the ready button for a manual tap, while
                // WIFI_AND_MOBILE on mobile data schedules it. Any other setting never downloads
                // on its own.
                if (restrictionDocument == DataRestrictionType.WI_FI && isWifiMode
                        || restrictionDocument == DataRestrictionType.WIFI_AND_MOBILE && (isMobileMode || isWifiMode)) {
                    val compatBundle = PersistableBundleCompat()
                    with(compatBundle) {
                        putString(DownloadAttachmentJob.ARG_DOWNLOAD_URL, chatItem.url)
                        putString(DownloadAttachmentJob.ARG_DIR, "DOCUMENTS")
                        putString(DownloadAttachmentJob.ARG_FILE_NAME, chatItem.documentName)
                    }
                    // The URL is recorded before scheduling so later binds see the download as
                    // already started.
                    ChatContentInfo.downloadingMessages[chatItem.url] = chatItem.message
                    JobRequest.Builder(DownloadAttachmentJob.TAG)
                            .addExtras(compatBundle)
                            .startNow()
                            .build()
                            .schedule()
                }
            }

            // A tap schedules the same job, with the same arguments, without checking the
            // restriction setting or the button's current state.
            itemView.findViewById<DownloadProgressButton>(R.id.downloadButton)
                    .setOnClickListener {
                        val compatBundle = PersistableBundleCompat()
                        with(compatBundle) {
                            putString(DownloadAttachmentJob.ARG_DOWNLOAD_URL, chatItem.url)
                            putString(DownloadAttachmentJob.ARG_DIR, "DOCUMENTS")
                            putString(DownloadAttachmentJob.ARG_FILE_NAME, chatItem.documentName)
                        }
                        ChatContentInfo.downloadingMessages[chatItem.url] = chatItem.message
                        JobRequest.Builder(DownloadAttachmentJob.TAG)
                                .addExtras(compatBundle)
                                .startNow()
                                .build()
                                .schedule()
                    }

            itemView.findViewById<DownloadProgressButton>(R.id.sendButton)
                    .setOnClickListener {
                        // The send button doubles as cancel: when ready it starts sending, and in
                        // any other state it cancels the job stored for this message in
                        // sendingJobs, if there is one.
                        if (itemView.findViewById<DownloadProgressButton>(R.id.sendButton)
                                        .loadingStatus == LoadingStatus.READY_TO_SEND) {
                            // Without a connection the tap does nothing and the button stays ready
                            // to send.
                            if (NetworkConnectivityManager.isConnected()) {
                                val compatBundle = PersistableBundleCompat()
                                with(compatBundle) {
                                    putString(SendMessagesJob.ARG_MESSAGE_ID, message.id)
                                }
                                JobRequest.Builder(SendMessagesJob.TAG)
                                        .addExtras(compatBundle)
                                        .startNow()
                                        .build()
                                        .schedule()
                                // Registering after scheduling lets send progress for this message
                                // id reach this holder.
                                ChatContentInfo.sendingItemsForUpdate[message.id] = WeakReference(this)
                            }
                        } else {
                            ChatContentInfo.sendingJobs[chatItem.message.id]?.cancelSending()
                        }
                    }

            // Resending is left entirely to the callback passed into the delegate.
            itemView.findViewById<ImageView>(R.id.itemChatDocumentResend)
                    .setOnClickListener { onResendClickListener(item) }
        }
    }
}
