/*
 * Renders sound-attachment chat messages in a RecyclerView. For each one it picks the send,
 * download or play controls from the attachment status, schedules download and send jobs, and
 * plays audio through one shared MediaPlayer. onCreateViewHolder builds a ViewHolder, and
 * onBindViewHolder works out whether the date header shows and then calls bind, which sets up the
 * views and every click handler. Holders register themselves in ChatContentInfo maps through weak
 * references, so job progress can reach onDownloadProgressChanged and onSendingProgressChanged.
 * Playback state lives in the companion object and is shared by every holder, so starting one item
 * stops whichever other item is playing.
 */
package com.syrera.habar.chat.adapter

import android.annotation.SuppressLint
import android.app.Activity
import android.media.MediaPlayer
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.syrera.habar.R
import com.syrera.habar.base.models.MessageStatus
import com.syrera.habar.base.models.MessageType
import com.syrera.habar.chat.DownloadProgressButton
import com.syrera.habar.chat.SeekWaveFormView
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
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate
import com.quickblox.chat.model.QBChatDialog
import kotlinx.android.synthetic.main.item_chat_sound.view.*
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The constructor arguments are handed unchanged to each ViewHolder this delegate creates; the
 * three lambdas let the screen that owns the adapter react to long clicks, clicks and resend
 * requests.
 */
class ChatSoundDelegate(
    val activity: Activity,
    private val isPrivate: Boolean,
    val currentUserId: Int,
    val chatDialog: QBChatDialog,
    private val onLongClickListener: (item: ChatMessageViewModel) -> Unit,
    private val onClickListener: (item: ChatMessageViewModel) -> Unit,
    private val onResendClickListener: (item: ChatMessageViewModel) -> Unit
) : AdapterDelegate<List<ChatMessageViewModel>>() {

    /**
     * Only the messageType is checked, yet bind casts the item to ChatSoundMessageViewModel, so
     * any SOUND_ATTACHMENT item of another class throws ClassCastException there.
     */
    override fun isForViewType(items: List<ChatMessageViewModel>, position: Int): Boolean =
        items[position].messageType == MessageType.SOUND_ATTACHMENT

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        // The layout is inflated with attachToRoot false because RecyclerView attaches the row
        // itself.
        return ViewHolder(
            activity,
            LayoutInflater.from(parent.context).inflate(R.layout.item_chat_sound, parent, false),
            isPrivate,
            currentUserId,
            chatDialog,
            onLongClickListener,
            onClickListener,
            onResendClickListener
        )
    }

    /**
     * Payloads are ignored, so every bind, partial or not, rebuilds the whole row.
     */
    override fun onBindViewHolder(
        items: List<ChatMessageViewModel>,
        position: Int,
        holder: RecyclerView.ViewHolder,
        payloads: MutableList<Any>
    ) {
        val item = items[position]
        val message = item.message
        var isDateVisible = true
        // At position 0 getOrNull yields null, so the first message always shows its date header.
        val prevItem = items.getOrNull(position - 1)
        // The date header is hidden when the previous message was sent on the same calendar day
        prevItem?.let {
            val currentCalendar = Calendar.getInstance()
            // Both dates are dereferenced with !!, so a message or previous message without a date
            // throws here. The same day of the year in different years keeps the header visible.
            currentCalendar.timeInMillis = message.date!!.time
            val currentCalendarDay = currentCalendar.get(Calendar.DAY_OF_YEAR)
            val currentCalendarYear = currentCalendar.get(Calendar.YEAR)
            // The one Calendar instance is reused; the current day and year were read out before
            // it is moved to the previous message's time.
            currentCalendar.timeInMillis = it.message.date!!.time
            val prevCalendarDay = currentCalendar.get(Calendar.DAY_OF_YEAR)
            if (currentCalendarDay == prevCalendarDay && currentCalendarYear == currentCalendar.get(Calendar.YEAR)) {
                isDateVisible = false
            }
        }
        (holder as ViewHolder).bind(item, prevItem, position, isDateVisible)
    }

    /**
     * Adds to MessageViewHolder the ContentProgressListener callbacks, through which download and
     * send progress reach the row's buttons.
     */
    inner class ViewHolder(
        activity: Activity,
        itemView: View,
        isPrivate: Boolean,
        currentUserId: Int,
        chatDialog: QBChatDialog,
        onLongClickListener: (item: ChatMessageViewModel) -> Unit,
        onClickListener: (item: ChatMessageViewModel) -> Unit,
        val onResendClickListener: (item: ChatMessageViewModel) -> Unit
    ) : MessageViewHolder(
        itemView,
        isPrivate,
        currentUserId,
        chatDialog,
        onLongClickListener,
        onClickListener
    ), ContentProgressListener {

        /**
         * Reached through the WeakReference stored in ChatContentInfo.downloadingItemsForUpdate
         * under the attachment url.
         */
        override fun onDownloadProgressChanged(progress: Int) {
            with(itemView) {
                downloadButton.setProgress(progress, true)
            }
        }

        /**
         * Reached through the WeakReference stored in ChatContentInfo.sendingItemsForUpdate under
         * the message id.
         */
        override fun onSendingProgressChanged(progress: Int) {
            with(itemView) {
                sendButton.setProgress(progress, true)
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        fun bind(
            item: ChatMessageViewModel,
            prevItem: ChatMessageViewModel?,
            position: Int,
            isDate: Boolean
        ) {
            val model = item as ChatSoundMessageViewModel

            with(itemView) {
                val message = model.message

                initViews(
                    item,
                    prevItem,
                    isDate,
                    ivStatus, container, tvName, tvDate, tvTime, view_select
                )

                initResendButton(
                    itemChatSoundResend,
                    container,
                    item,
                    item_chat_attachment_root_view
                )

                // The waveform and duration text are set on every bind, so a recycled row never
                // keeps the previous item's values; while playing, the poller overwrites the
                // duration text with elapsed time.
                seekWaveForm.values = model.histogram
                playChronometer.text = model.duration


                // Sets the initial visibility of the send, download and play buttons from the
                // attachment status; the block after this when can still override it.
                when (model.attachStatus) {
                    MessageStatus.SENDING -> {

                        makeVisible(sendButton)
                        sendButton.loadingStatus = DownloadProgressButton.Companion.LoadingStatus.INPROGRESS

                        makeGone(actionButton)
                        makeGone(downloadButton)

                        // Keyed by message id. The WeakReference lets a recycled or destroyed
                        // holder be collected even while the entry stays in the map.
                        ChatContentInfo.sendingItemsForUpdate[model.message.id] = WeakReference(this@ViewHolder)
                    }

                    MessageStatus.PENDING -> {
                        makeGone(sendButton)
                        makeGone(actionButton)

                        // A pending attachment from someone else, or with no sender, waits to be
                        // downloaded; the user's own pending attachment waits to be sent.
                        if (message.senderId == null || message.senderId != currentUserId) {
                            makeVisible(downloadButton)
                            downloadButton.loadingStatus = DownloadProgressButton.Companion.LoadingStatus.READY_TO_DOWNLOAD
                        } else {
                            makeVisible(sendButton)
                            sendButton.loadingStatus = DownloadProgressButton.Companion.LoadingStatus.READY_TO_SEND

                            makeGone(downloadButton)
                        }
                    }

                    MessageStatus.RECEIVING -> {
                        makeGone(sendButton)
                        makeGone(actionButton)
                        downloadButton.loadingStatus = DownloadProgressButton.Companion.LoadingStatus.INPROGRESS

                        makeVisible(downloadButton)
                        downloadButton.setProgress(0, false)

                        // Unlike sending, downloads are tracked by attachment url, not by message
                        // id.
                        ChatContentInfo.downloadingItemsForUpdate[model.url] =
                            WeakReference(this@ViewHolder)
                    }

                    MessageStatus.RECEIVED -> {
                        makeGone(sendButton)
                        makeGone(downloadButton)
                        makeVisible(actionButton)
                    }


                    MessageStatus.SENDED -> {
                        makeGone(downloadButton)
                        makeGone(sendButton)
                        makeVisible(actionButton)
                    }

                    else -> {
                        // This fallback hides progressBar but leaves sendButton in whatever state
                        // the recycled view had.
                        makeGone(progressBar)
                        makeGone(downloadButton)
                        makeVisible(actionButton)
                    }
                }


                val currentAttach = message.attachmentModels.firstOrNull()

                // Not downloaded yet: offer the download and start it right away if the data restriction setting allows it
                if (!ChatContentInfo.downloadingMessages.containsKey(model.url) && currentAttach?.localPath.isNullOrEmpty()) {

                    val sharedPrefsHelper = SharedPrefsHelper.getInstance()
                    makeGone(actionButton)
                    makeVisible(downloadButton)
                    downloadButton.loadingStatus = DownloadProgressButton.Companion.LoadingStatus.READY_TO_DOWNLOAD


                    val connectedToWiFi = NetworkConnectivityManager.isConnectedToWiFi()
                    val connectedToMobile = NetworkConnectivityManager.isConnectedToMobile()
                    // With no stored preference, audio counts as Wi-Fi only.
                    val downloadAudioPrefsType = sharedPrefsHelper.get(
                        DataRestrictionKey.AUDIO.text,
                        DataRestrictionType.WI_FI.type
                    )
                    val settingsAllow = DataRestrictionType.from(downloadAudioPrefsType)


                    // Two cases: WI_FI with a Wi-Fi connection, or WIFI_AND_MOBILE with either
                    // a Wi-Fi or a mobile connection.
                    if (settingsAllow == DataRestrictionType.WI_FI && connectedToWiFi || settingsAllow == DataRestrictionType.WIFI_AND_MOBILE && (connectedToWiFi || connectedToMobile)) {
                        // The second argument is true here and false in the manual download
                        // handler, so automatic and tapped downloads log apart.
                        AnalyticsService.asyncLogDownloadAttachmentEvent(
                            model.analyticsSizeStr,
                            true,
                            chatDialog.type.code,
                            ChatMessageViewModel.getAnalyticsNameByType(message.type)
                        )
                        val localFileName: String
                        val job: JobRequest
                        var extras = PersistableBundleCompat()
                        extras.putString(
                            DownloadAttachmentJob.ARG_DOWNLOAD_URL,
                            model.url
                        )
                        extras.putString(DownloadAttachmentJob.ARG_DIR, "AUDIO")
                        // A random UUID as file name gives each download job its own file in the
                        // "AUDIO" directory.
                        localFileName = UUID.randomUUID().toString()
                        extras.putString(DownloadAttachmentJob.ARG_FILE_NAME, localFileName)
                        // Recording the url before scheduling makes the check above false on later
                        // binds, so rebinding the row never schedules a second automatic job.
                        ChatContentInfo.downloadingMessages[model.url] = model.message
                        // startNow asks the job library to run the download as soon as possible
                        // instead of in a window.
                        job = JobRequest.Builder(DownloadAttachmentJob.TAG)
                            .addExtras(extras)
                            .startNow()
                            .build()
                        job.schedule()
                    }
                }



                // The manual download repeats the automatic steps without checking
                // downloadingMessages, so each tap schedules its own job with a new file name.
                downloadButton.setOnClickListener {
                    AnalyticsService.asyncLogDownloadAttachmentEvent(
                        model.analyticsSizeStr,
                        false,
                        chatDialog.type.code,
                        ChatMessageViewModel.getAnalyticsNameByType(message.type)
                    )
                    val localFileName: String
                    val job: JobRequest
                    var extras = PersistableBundleCompat()
                    extras.putString(
                        DownloadAttachmentJob.ARG_DOWNLOAD_URL,
                        model.url
                    )
                    extras.putString(DownloadAttachmentJob.ARG_DIR, "AUDIO")
                    localFileName = UUID.randomUUID().toString()
                    extras.putString(DownloadAttachmentJob.ARG_FILE_NAME, localFileName)
                    ChatContentInfo.downloadingMessages[model.url] = model.message
                    job = JobRequest.Builder(DownloadAttachmentJob.TAG)
                        .addExtras(extras)
                        .startNow()
                        .build()
                    job.schedule()
                }


                sendButton.setOnClickListener {
                    // In READY_TO_SEND a tap schedules sending; in any other state it cancels the
                    // running send job for this message, if there is one.
                    if (sendButton.loadingStatus == DownloadProgressButton.Companion.LoadingStatus.READY_TO_SEND) {
                        // With no connection the tap does nothing and shows no feedback.
                        if (!NetworkConnectivityManager.isConnected()) {
                            return@setOnClickListener
                        }
                        var extras = PersistableBundleCompat()
                        extras.putString(SendMessagesJob.ARG_MESSAGE_ID, message.id)
                        JobRequest.Builder(SendMessagesJob.TAG)
                            .addExtras(extras)
                            .startNow()
                            .build()
                            .schedule()

                        // The holder registers after scheduling so send progress for this message
                        // id reaches its sendButton.
                        ChatContentInfo.sendingItemsForUpdate[message.id] =
                            WeakReference(this@ViewHolder)
                    } else {
                        val job = ChatContentInfo.sendingJobs[model.message.id]
                        job?.let { it.cancelSending() }
                    }
                }


                // Resending is left to the callback supplied by the delegate's owner.
                itemChatSoundResend.setOnClickListener {
                    onResendClickListener(item)
                }



                // The play icon is set on every bind, whatever the shared player is doing.
                actionButton.setImageDrawable(context.getDrawable(R.drawable.ic_azan_play))
                actionButton.setOnClickListener {
                    try {
                        // The player is created on demand; completion and errors release it and
                        // null it, so the next click makes a fresh one.
                        if (player == null) {
                            player = MediaPlayer()
                        }

                        // Replaced on each click. On completion it clears all shared playback
                        // state and resets the views captured by this bind.
                        player?.setOnCompletionListener {
                            playerProgressExecutor?.shutdownNow()
                            playerProgressExecutor = null
                            player?.release()
                            player = null
                            playedPosition = -1
                            seekWaveForm.progress = 0
                            actionButton.setImageDrawable(context.getDrawable(R.drawable.ic_azan_play))
                        }

                        // Stop whatever is playing now, whichever item it belongs to
                        var playerStopped = false
                        // stop then reset returns the player to its idle state so a new data
                        // source can be set. The reset targets the working views, which may belong
                        // to another row.
                        if (player?.isPlaying == true) {
                            playerProgressExecutor?.shutdownNow()
                            playerProgressExecutor = null
                            player?.stop()
                            player?.reset()

                            workingSeekWaveForm?.progress = 0
                            workingActionButton?.setImageDrawable(context.getDrawable(R.drawable.ic_azan_play))
                            playerStopped = true
                        }

                        // A click on the item that was playing only stops it
                        if (playerStopped && position == playedPosition) {
                            playedPosition = -1
                            workingSeekWaveForm = null
                            workingActionButton = null
                            return@setOnClickListener
                        }

                        // Items are identified by the adapter position captured at bind time. If
                        // nothing was playing but the position matches playedPosition, the click
                        // does nothing.
                        if (position != playedPosition) {
                            actionButton.setImageDrawable(context.getDrawable(R.drawable.ic_azan_pause))
                            player?.setDataSource(model.path)
                            // prepare is the synchronous form, so it runs on the click's thread
                            // before start.
                            player?.prepare()
                            player?.start()

                            playedPosition = position
                            // Polls every 150 ms starting at once. run() is on a background
                            // thread, so the player reads and UI changes go through runOnUiThread.
                            playerProgressExecutor = Executors.newSingleThreadScheduledExecutor()
                            // The single background thread only schedules; each tick posts its
                            // work to the main thread, where the player is also used.
                            playerProgressExecutor?.scheduleAtFixedRate(
                                object : Runnable {
                                    override fun run() {
                                        activity.runOnUiThread {
                                            if (player?.isPlaying == true) {
                                                // The fallbacks of 1 avoid dividing by zero if the
                                                // player is null.
                                                val duration = player?.duration ?: 1
                                                val progress = player?.currentPosition ?: 1
                                                // Example: a duration of 60000 ms and a position of
                                                // 15000 ms give 25 percent, so the waveform shows 25
                                                // and the chronometer reads "00:15".
                                                val playedPercent = progress.toFloat() / duration * 100
                                                val durationInSeconds = progress / 1000

                                                seekWaveForm.progress = playedPercent.toInt()
                                                playChronometer.text = String.format("%02d:%02d", durationInSeconds / 60, durationInSeconds % 60)
                                            }
                                        }
                                    }
                                },
                                0,
                                150,
                                TimeUnit.MILLISECONDS
                            )

                            // Remembering this row's views lets a click on another row reset this
                            // row's waveform and icon when it stops playback.
                            workingSeekWaveForm = seekWaveForm
                            workingActionButton = actionButton
                        }
                    } catch (e: Exception) {
                        e.message
                        // Any exception while setting up or starting playback clears the shared
                        // state to "nothing playing" and restores this row's play icon.
                        playerProgressExecutor?.shutdownNow()
                        playerProgressExecutor = null
                        player?.release()
                        player = null
                        playedPosition = -1
                        actionButton.setImageDrawable(context.getDrawable(R.drawable.ic_azan_play))
                    }
                }
            }
        }
    }

    /**
     * Shared by every instance of the delegate and its holders, so at most one sound plays at a
     * time across all chat lists.
     */
    companion object {
        /**
         * Null when nothing has been played yet or after completion or an error.
         */
        var player: MediaPlayer? = null
        /**
         * Drives the progress polling; it is shut down and nulled whenever playback stops.
         */
        var playerProgressExecutor: ScheduledExecutorService? = null
        /**
         * The adapter position of the playing item; -1 means none.
         */
        var playedPosition = -1

        /**
         * The waveform and button of the row now playing, held so they can be reset from a click
         * on another row.
         */
        var workingSeekWaveForm: SeekWaveFormView? = null
        var workingActionButton: ImageView? = null
    }
}
