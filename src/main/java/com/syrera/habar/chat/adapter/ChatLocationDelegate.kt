/*
 * Renders location messages as rows of a chat RecyclerView built from adapter delegates. The
 * delegate claims the LOCATION rows and inflates their layout. onBindViewHolder compares each
 * message's calendar day with the previous item's to decide whether a date header is shown, then
 * passes the item, its predecessor and that flag to ViewHolder.bind. bind hands the shared views
 * to the MessageViewHolder base, wires the resend button, shows the signature with the search
 * query highlighted and loads the map preview through Glide. The query and the click callbacks
 * given to the delegate are passed unchanged into every holder it creates.
 */
package com.syrera.habar.chat.adapter

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.syrera.habar.Constants
import com.syrera.habar.R
import com.syrera.habar.base.models.LocationMessage
import com.syrera.habar.base.models.MessageType
import com.syrera.habar.database.MessageModel
import com.syrera.habar.extensions.toSysInfo
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.utils.extensions.setColor
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate
import com.quickblox.chat.model.QBChatDialog
import kotlinx.android.synthetic.main.item_chat_location.view.*
import java.util.Calendar

/**
 * query is the active search text, or null when there is none; bind matches it case-insensitively
 * against each location signature.
 */
class ChatLocationDelegate(activity: Activity,
                           private val isPrivate: Boolean,
                           val currentUserId: Int,
                           val chatDialog: QBChatDialog,
                           private val onLongClickListener: (ChatMessageViewModel) -> Unit,
                           private val onClickListener: (ChatMessageViewModel) -> Unit,
                           private val onResendClickListener: (ChatMessageViewModel) -> Unit,
                           private val query: String?) : AdapterDelegate<List<ChatMessageViewModel>>() {
    private val inflater: LayoutInflater = activity.layoutInflater

    override fun isForViewType(items: List<ChatMessageViewModel>, position: Int): Boolean {
        // Only LOCATION messages are claimed here, so every other message type must be handled by
        // another delegate registered with the same adapter.
        return items[position].messageType == MessageType.LOCATION
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(inflater.inflate(R.layout.item_chat_location, parent, false), isPrivate, currentUserId,
                chatDialog, query, onLongClickListener, onClickListener, onResendClickListener)
    }

    override fun onBindViewHolder(items: List<ChatMessageViewModel>, position: Int, holder: RecyclerView.ViewHolder, payloads: List<Any>) {
        // show the date header when the day changes from the previous message
        var isDate = true
        // Row 0 has no predecessor, so it always gets a date header. Both Calendars use the
        // default time zone, so days are split at local midnight. The year is compared too: a
        // message on day 45 of one year followed by one on day 45 of the next would otherwise hide
        // the header.
        if (position != 0) {
            val timeLast = Calendar.getInstance()
            timeLast.timeInMillis = items[position - 1].message.date.time
            val time = Calendar.getInstance()
            time.timeInMillis = items[position].message.date.time
            if (timeLast.get(Calendar.YEAR) == time.get(Calendar.YEAR) &&
                    timeLast.get(Calendar.DAY_OF_YEAR) == time.get(Calendar.DAY_OF_YEAR)) {
                isDate = false
            }
        }
        (holder as ViewHolder).bind(items[position], if (position > 0) items[position - 1] else null, isDate)
    }

    class ViewHolder(itemView: View,
                     isPrivate: Boolean,
                     currentUserId: Int,
                     chatDialog: QBChatDialog,
                     private val query: String?,
                     onLongClickListener: (ChatMessageViewModel) -> Unit,
                     onClickListener: (ChatMessageViewModel) -> Unit,
                     private val onResendClickListener: (ChatMessageViewModel) -> Unit)
        : MessageViewHolder(itemView, isPrivate, currentUserId, chatDialog, onLongClickListener, onClickListener), ContentProgressListener {

        /**
         * Both progress callbacks ignore their value, so this row shows no transfer progress.
         */
        override fun onSendingProgressChanged(progress: Int) {
        }

        override fun onDownloadProgressChanged(progress: Int) {
        }

        override fun setColorToStatus(statusView: ImageView) {
            statusView.setColor(R.color.white)
        }

        fun bind(item: ChatMessageViewModel, prevItem: ChatMessageViewModel?, isDate: Boolean) {
            itemView.run {

                initViews(item, prevItem, isDate, ivStatus, container, tvName, tvDate, tvTime, view_select)

                // set resend button
                initResendButton(itemChatImageResend, container, item, item_chat_attachment_root_view)

                // show location signature (highlighting the search query) and map preview
                val sysInfo = (item.message as MessageModel).toSysInfo()
                if (sysInfo is LocationMessage) {
                    val url = sysInfo.url
                    // A null signature is treated as empty, which hides the text view.
                    val signature = sysInfo.signature ?: ""
                    if (signature.isEmpty()) {
                        tvLocationText.makeGone()
                    } else {
                        // Only the first match is highlighted. For example, signature "Main Street
                        // 5" and query "street" give index 5 in "MAIN STREET 5", so the span
                        // covers 5 to 11, the word "Street". The end is start plus query.length
                        // measured against the original signature. If setSpan throws, the plain
                        // signature is shown instead.
                        tvLocationText.text = if (query != null && signature.toUpperCase().indexOf(query.toUpperCase()) != -1) {
                            try {
                                SpannableString(signature).apply {
                                    val start = signature.toUpperCase().indexOf(query.toUpperCase())
                                    setSpan(BackgroundColorSpan(Color.YELLOW), start, start + query.length, 0)
                                }
                            } catch (e: Throwable) {
                                signature
                            }
                        } else {
                            signature
                        }
                        tvLocationText.makeVisible()
                    }

                    // Both listener callbacks return false, so Glide still shows the loaded image
                    // or the error drawable itself. The callbacks only hide the progress bar and
                    // pick the scale type: the map fills the view with CENTER_CROP, while the
                    // broken-image icon is centred with CENTER_INSIDE. dontTransform leaves
                    // Glide's default fitting off, so that scale type decides the layout of the
                    // preview.
                    Glide.with(context)
                            .load(Uri.parse(url))
                            .listener(object : RequestListener<Uri, GlideDrawable> {
                                override fun onResourceReady(resource: GlideDrawable?, model: Uri?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                                    rivImageView.scaleType = ImageView.ScaleType.CENTER_CROP
                                    progressBar.visibility = View.GONE
                                    return false
                                }

                                override fun onException(e: Exception?, model: Uri?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
                                    rivImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                                    progressBar.visibility = View.GONE
                                    return false
                                }

                            })
                            .override(Constants.PREFERRED_IMAGE_SIZE_PREVIEW, Constants.PREFERRED_IMAGE_SIZE_PREVIEW)
                            .dontTransform()
                            .error(R.drawable.ic_broken_image_black_48dp)
                            .into(rivImageView)
                }

                // The listener is set again on every bind, so a recycled holder always resends the
                // item it currently shows.
                itemChatImageResend.setOnClickListener {
                    onResendClickListener(item)
                }
            }
        }
    }

}
