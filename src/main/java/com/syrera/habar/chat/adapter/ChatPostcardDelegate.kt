/*
 * Renders postcard chat messages in a RecyclerView through the adapter-delegates library. The
 * delegate claims POST_CARD items, inflates the postcard layout and, on bind, works out whether a
 * date header is needed by comparing the message's calendar day with the previous one.
 * ViewHolder.bind first fills the shared message parts through base-class helpers, then reads the
 * postcard attachment. It shows the optional text, with the first case-insensitive match of the
 * search query highlighted, and loads the image with Glide at preview size. After each successful
 * load the image is written as a JPEG to the external storage root, named after the URL's last
 * path segment.
 */
package com.syrera.habar.chat.adapter

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Environment
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.syrera.habar.Constants
import com.syrera.habar.R
import com.syrera.habar.base.models.MessageType
import com.syrera.habar.base.models.PostCardAttachment
import com.syrera.habar.extensions.toSysInfo
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.utils.extensions.setColor
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate
import com.makeramen.roundedimageview.RoundedImageView
import com.quickblox.chat.model.QBChatDialog
import java.io.File
import java.io.FileOutputStream
import java.io.Serializable
import java.util.Calendar

/**
 * Every constructor value except the activity is handed unchanged to each ViewHolder; a null query
 * turns off highlighting.
 */
class ChatPostcardDelegate(
        activity: Activity,
        private val isPrivate: Boolean,
        val currentUserId: Int,
        val chatDialog: QBChatDialog,
        private val onLongClickListener: (ChatMessageViewModel) -> Unit,
        private val onClickListener: (ChatMessageViewModel) -> Unit,
        private val onResendClickListener: (ChatMessageViewModel) -> Unit,
        private val query: String?) : AdapterDelegate<List<ChatMessageViewModel>>() {

    private val inflater = activity.layoutInflater


    /**
     * Only POST_CARD items are claimed, so any other message type must be rendered by another
     * delegate.
     */
    override fun isForViewType(items: List<ChatMessageViewModel>, position: Int): Boolean {
        return items[position].messageType == MessageType.POST_CARD

    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.item_chat_postcard, parent, false)
        return ViewHolder(view, isPrivate, currentUserId, chatDialog, query, onLongClickListener, onClickListener, onResendClickListener)
    }

    /**
     * The third argument is isDate. It is true for the first item; otherwise it is true when the
     * previous message falls on a different calendar day. The year is also compared because day 5
     * of two different years has the same DAY_OF_YEAR.
     */
    override fun onBindViewHolder(items: List<ChatMessageViewModel>, position: Int, holder: RecyclerView.ViewHolder, payloads: List<Any>) {
        (holder as ViewHolder).bind(items[position], if (position > 0) items[position - 1] else null, if (position == 0) true else {
            val timeLast = Calendar.getInstance()
            timeLast.timeInMillis = items[position - 1].message.date.time

            val time = Calendar.getInstance()
            time.timeInMillis = items[position].message.date.time
            (timeLast[Calendar.DAY_OF_YEAR] != time[Calendar.DAY_OF_YEAR] || timeLast[Calendar.YEAR] != time[Calendar.YEAR])
        })
    }

    class ViewHolder(itemView: View,
                     isPrivate: Boolean,
                     currentUserId: Int,
                     chatDialog: QBChatDialog,
                     private val query: String?,
                     onLongClickListener: (ChatMessageViewModel) -> Unit,
                     onClickListener: (ChatMessageViewModel) -> Unit,
                     private val onResendClickListener: (ChatMessageViewModel) -> Unit)
        : MessageViewHolder(itemView, isPrivate, currentUserId, chatDialog, onLongClickListener, onClickListener) {

        /**
         * Overrides the base tint so the status icon is white on this layout.
         */
        override fun setColorToStatus(statusView: ImageView) {
            statusView.setColor(R.color.white)
        }

        /**
         * Views are looked up again on every bind. Common fields and the resend button are set
         * before the postcard-specific content.
         */
        fun bind(item: ChatMessageViewModel, prevItem: ChatMessageViewModel?, isDate: Boolean) {
            val statusView = itemView.findViewById<ImageView>(R.id.ivStatus)
            val containerView = itemView.findViewById<ConstraintLayout>(R.id.container)
            val name = itemView.findViewById<TextView>(R.id.tvName)
            val date = itemView.findViewById<TextView>(R.id.tvDate)
            val time = itemView.findViewById<TextView>(R.id.tvTime)
            val viewSelect = itemView.findViewById<FrameLayout>(R.id.view_select)
            initViews(item, prevItem, isDate, statusView, containerView, name, date, time, viewSelect)
            val ivResend = itemView.findViewById<ImageView>(R.id.itemChatImageResend)
            val rootAttachmentView = itemView.findViewById<ConstraintLayout>(R.id.item_chat_attachment_root_view)
            initResendButton(ivResend, containerView, item, rootAttachmentView)

            val attachmentInfo = item.message.toSysInfo()
            // When the attachment is not a PostCardAttachment, the text and image steps are
            // skipped and only the resend listener below is set.
            val sysInfo: PostCardAttachment? = attachmentInfo as? PostCardAttachment

            if (sysInfo != null) {

                val url = sysInfo.url
                val text = sysInfo.text


                if (text.isNotEmpty()) {

                    var textSequence:CharSequence = text

                    // Both strings are upper-cased, so the match ignores case. The span starts at
                    // the index found in the upper-cased text. For example, query "ab" in "xxAbc"
                    // gives index 2 and a span over 2 to 4. Any exception while building the span
                    // leaves the text unhighlighted.
                    if (query != null && text.toUpperCase().contains(query.toUpperCase())) {
                        try {
                            val str = SpannableString(text)
                            val firstOccurrence = text.toUpperCase().indexOf(query.toUpperCase())
                            str.setSpan(BackgroundColorSpan(Color.YELLOW), firstOccurrence, firstOccurrence + query.length, 0)
                            textSequence = str

                        } catch (ex: Throwable) {


                        }

                    }
                    itemView.findViewById<TextView>(R.id.tvPostcardText).text  = textSequence
                    itemView.findViewById<TextView>(R.id.tvPostcardText).makeVisible()
                } else {
                    itemView.findViewById<TextView>(R.id.tvPostcardText).makeGone()

                }

                // Both listener callbacks return false, so Glide still places the loaded or error
                // drawable itself. The callbacks only change scaling and hide the progress bar. On
                // failure CENTER_INSIDE keeps the broken-image icon whole, while CENTER_CROP fills
                // the frame for a real image.
                Glide.with(itemView.context)

                        .load(url)
                        .listener(object : RequestListener<Serializable, GlideDrawable> {
                            override fun onException(e: Exception?, model: Serializable?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
                                itemView.findViewById<RoundedImageView>(R.id.rivImageView).scaleType = ImageView.ScaleType.CENTER_INSIDE
                                itemView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                                return false
                            }

                            override fun onResourceReady(resource: GlideDrawable?, model: Serializable?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                                itemView.findViewById<RoundedImageView>(R.id.rivImageView).scaleType = ImageView.ScaleType.CENTER_CROP
                                itemView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                                // This runs on every successful load, including memory-cache hits.
                                // The existence check in saveDrawableToFile keeps the file from
                                // being rewritten.
                                saveDrawableToFile(resource, url)
                                return false
                            }

                        })
                        .override(Constants.PREFERRED_IMAGE_SIZE_PREVIEW, Constants.PREFERRED_IMAGE_SIZE_PREVIEW)
                        .dontTransform()
                        .error(R.drawable.ic_broken_image_black_48dp)
                        .into(itemView.findViewById<RoundedImageView>(R.id.rivImageView))


            }
            // The listener is set again on each bind, so a recycled holder resends the item it
            // currently shows.
            itemView.findViewById<ImageView>(R.id.itemChatImageResend).setOnClickListener {
                onResendClickListener(item)
            }
        }

        /**
         * Rasterises the drawable onto an ARGB_8888 bitmap of its intrinsic size, then writes it
         * as a JPEG. A null drawable does nothing.
         */
        internal fun saveDrawableToFile(dr: Drawable?, url: String) {

            if (dr == null) return

            val bitmap = Bitmap.createBitmap(
                    dr.intrinsicWidth,
                    dr.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            dr.setBounds(0, 0, canvas.width, canvas.height)
            dr.draw(canvas)

            val url = Uri.parse(url)
            // The file name is the last decoded path segment; for a path /cards/a1.jpg that is
            // "a1.jpg".
            val name = url.pathSegments[url.pathSegments.size - 1]
            val path = Environment.getExternalStorageDirectory().toString()
            val file = File(path, name)
            // Names such as ".." would resolve outside the storage root. The canonical check
            // rejects any file that does not sit directly inside it.
            if (!isInsideFolder(File(path), file)) return
            var fOut: FileOutputStream? = null
            // An existing file is never overwritten. The image is compressed as JPEG at quality
            // 100.
            if (!file.exists()) {
                try {
                    fOut = FileOutputStream(file)
                    bitmap?.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
                } catch (ex: Exception) {
                    // Saving the image is best effort; failures are ignored
                } finally {
                    // If opening the stream failed, fOut is still null and both calls are skipped.
                    fOut?.flush()
                    fOut?.close()
                }

            }
        }

        /**
         * Returns true only when the file's canonical parent equals the folder's canonical path,
         * so files in subfolders are rejected too. Any exception during canonicalisation also
         * yields false.
         */
        private fun isInsideFolder(folder: File, file: File): Boolean {
            return try {
                val base = folder.canonicalFile
                val target = file.canonicalFile
                target.parentFile == base
            } catch (ex: Exception) {
                false
            }
        }
    }
}
