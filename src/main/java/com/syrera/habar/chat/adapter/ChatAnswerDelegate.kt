/*
 * Renders chat messages of the ANSWER type in a RecyclerView built with AdapterDelegates. The
 * delegate claims those positions, inflates item_chat_answer and, on bind, decides whether a day
 * header is needed by comparing the message's date with the previous item's date. The nested
 * ViewHolder passes the shared views to MessageViewHolder.initViews, then fills the quoted first
 * message: sender name, answer text with the search query highlighted, and a caption, icon and
 * preview chosen by the first message's type. Every holder the delegate creates gets the same
 * query and click callbacks, and previews are loaded through Glide.
 */
package com.syrera.habar.chat.adapter

import android.app.Activity
import android.content.Context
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
import com.facebook.drawee.generic.RoundingParams
import com.syrera.habar.Constants
import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.base.models.MessageType
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate
import com.quickblox.chat.model.QBChatDialog
import java.util.Calendar
import kotlinx.android.synthetic.main.item_chat_answer.view.*
import org.jetbrains.anko.image

/**
 * The query is a constructor val copied into every ViewHolder, so showing a different search term
 * requires building a new delegate; null means no highlighting at all.
 */
class ChatAnswerDelegate(
        activity: Activity,
        private val isPrivate: Boolean,
        val currentUserId: Int,
        val chatDialog: QBChatDialog,
        private val onLongClickListener: (ChatMessageViewModel) -> Unit,
        private val onClickListener: (ChatMessageViewModel) -> Unit,
        private val query: String?
) : AdapterDelegate<List<ChatMessageViewModel>>() {

    /**
     * The inflater is taken once from the activity and reused for every holder this delegate
     * creates.
     */
    private val inflater: LayoutInflater = activity.layoutInflater

    /**
     * Only ANSWER items are claimed here; bind later casts them to ChatAnswerMessageViewModel, so
     * an ANSWER item of any other class would throw a ClassCastException.
     */
    override fun isForViewType(items: List<ChatMessageViewModel>, position: Int): Boolean {
        return items[position].messageType == MessageType.ANSWER
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return ViewHolder(
                inflater.inflate(R.layout.item_chat_answer, parent, false),
                isPrivate,
                currentUserId, chatDialog, query, onLongClickListener, onClickListener)
    }

    /**
     * Payloads are ignored, so every bind, including partial updates, redraws the whole row.
     */
    override fun onBindViewHolder(items: List<ChatMessageViewModel>, position: Int, holder: RecyclerView.ViewHolder, payloads: List<Any>) {
        val item = items[position]
        val message = item.message

        // The date header is shown only when the day differs from the previous message
        var isDate = true
        // At position 0 there is no previous item, so isDate stays true and the first message in
        // the list always gets a header.
        var prevMessage = if (position > 0) items[position - 1] else null
        if (prevMessage != null) {
            // Calendar.getInstance uses the device's default time zone and locale, so day
            // boundaries follow local time.
            val lastCal = Calendar.getInstance()
            lastCal.timeInMillis = prevMessage.message.date.time
            val lastDay = lastCal.get(Calendar.DAY_OF_YEAR)

            val day = Calendar.getInstance()
            day.timeInMillis = message.date.time
            val dayOfYear = day.get(Calendar.DAY_OF_YEAR)

            // DAY_OF_YEAR and YEAR are both compared.
            isDate = lastDay != dayOfYear || lastCal.get(Calendar.YEAR) != day.get(Calendar.YEAR)
        }

        (holder as ViewHolder).bind(item, prevMessage, isDate)
    }

    class ViewHolder(itemView: View,
                     isPrivate: Boolean,
                     currentUserId: Int,
                     chatDialog: QBChatDialog,
                     private val query: String?,
                     onLongClickListener: (ChatMessageViewModel) -> Unit,
                     onClickListener: (ChatMessageViewModel) -> Unit)
        : MessageViewHolder(itemView, isPrivate, currentUserId, chatDialog, onLongClickListener, onClickListener) {

        /**
         * A radius of 0 is used only for sticker previews, so the sticker artwork is not clipped.
         */
        private var notRoundingCornerRadius = 0f
        /**
         * The 10f radius is applied to image, video, postcard and location previews.
         */
        private val roundingCornerRadius = 10f
        private val roundingParams: RoundingParams = RoundingParams()

        fun bind(item: ChatMessageViewModel, prevItem: ChatMessageViewModel?, isDate: Boolean) {
            // The with(itemView) block below reads the synthetic view properties of
            // item_chat_answer.
            val answerItem = item as ChatAnswerMessageViewModel
            with(itemView) {
                // prevItem and isDate go to the base class together with the views it needs for
                // the status, header, name, time and selection state.
                initViews(item, prevItem, isDate, ivStatus, container, tvName, tvDate, tvTime, view_select)

                firstMessageSenderName.text = answerItem.firstMessageSenderName

                val answerMessage = answerItem.answerMessage

                // Highlight the first case-insensitive match of the search query
                this.answerMessage.text = if (query != null && answerMessage.toUpperCase().contains(query.toUpperCase())) {
                    try {
                        val stringToSearch = SpannableString(answerMessage)
                        val startPart = answerMessage.toUpperCase().indexOf(query.toUpperCase())
                        stringToSearch.setSpan(BackgroundColorSpan(Color.YELLOW), startPart, startPart + query.length, 0)
                        stringToSearch
                    } catch (e: Throwable) {
                        answerMessage
                    }
                } else answerMessage


                // Holders are recycled, so each branch sets the visibility of both the type icon
                // and the preview explicitly; otherwise a preview from an earlier row could stay
                // visible.
                when (answerItem.firstMessageType) {
                    MessageType.IMAGE_ATTACHMENT -> {
                        firstMessageTypeIcon.image = itemView.resources.getDrawable(R.drawable.ic_answer_photo, null)
                        firstMessage.text = itemView.resources.getString(R.string.PictureAttachmentText)

                        previewImage.cornerRadius = roundingCornerRadius


                        setImage(itemView.context, answerItem.previewUrl, previewImage)

                        previewImage.makeVisible()
                        firstMessageTypeIcon.makeVisible()
                    }
                    MessageType.VIDEO_ATTACHMENT -> {
                        firstMessageTypeIcon.image = itemView.resources.getDrawable(R.drawable.ic_answer_video, null)
                        firstMessage.text = itemView.resources.getString(R.string.VideoAttachmentText)

                        previewImage.cornerRadius = roundingCornerRadius


                        setImage(itemView.context, answerItem.previewUrl, previewImage)

                        previewImage.makeVisible()
                        firstMessageTypeIcon.makeVisible()
                    }
                    MessageType.POST_CARD -> {
                        firstMessageTypeIcon.image = itemView.resources.getDrawable(R.drawable.ic_answer_card, null)
                        firstMessage.text = itemView.resources.getString(R.string.PostcardAttachmentText)


                        previewImage.cornerRadius = roundingCornerRadius


                        setImage(itemView.context, answerItem.previewUrl, previewImage)

                        previewImage.makeVisible()
                        firstMessageTypeIcon.makeVisible()
                    }
                    MessageType.LOCATION -> {
                        firstMessageTypeIcon.image = itemView.resources.getDrawable(R.drawable.ic_answer_location, null)
                        firstMessage.text = itemView.resources.getString(R.string.LocationMessageText)


                        previewImage.cornerRadius = roundingCornerRadius


                        setImage(itemView.context, answerItem.previewUrl, previewImage)

                        previewImage.makeVisible()
                        firstMessageTypeIcon.makeVisible()
                    }
                    MessageType.STICKER -> {
                        firstMessageTypeIcon.image = itemView.resources.getDrawable(R.drawable.ic_answer_sticker, null)
                        firstMessage.text = itemView.resources.getString(R.string.StickerAttachmentText)

                        // The drawable is looked up by name in the app's package; for example
                        // stickerId 7 resolves the resource named sticker_7.
                        val stickerId = itemView.resources.getIdentifier("sticker_" + answerItem.stickerId, "drawable", HabarApp.getInstance().packageName)

                        previewImage.cornerRadius = notRoundingCornerRadius
                        // Stickers load the local resource id directly, without the fixed resize
                        // and centre crop that setImage applies to remote previews.
                        Glide.with(itemView.context)
                                .load(stickerId)
                                .into(previewImage)


                        previewImage.makeVisible()
                        firstMessageTypeIcon.makeVisible()
                    }
                    // Documents show only the icon and caption; there is no preview image.
                    MessageType.DOCUMENT_ATTACHMENT -> {
                        firstMessageTypeIcon.image = itemView.resources.getDrawable(R.drawable.ic_answer_document, null)
                        firstMessage.text = itemView.resources.getString(R.string.DocumentTitle)

                        firstMessageTypeIcon.makeVisible()
                        previewImage.makeGone()
                    }
                    // For audio both the icon and the preview are hidden, and the icon image is
                    // left unchanged.
                    MessageType.SOUND_ATTACHMENT -> {
                        firstMessage.text = itemView.resources.getString(R.string.AudioAttachmentText)

                        firstMessageTypeIcon.makeGone()
                        previewImage.makeGone()
                    }
                    else -> {
                        // Text and any other types show the first message's own text, highlighted
                        // with the same first-match rule as the answer text.
                        val firstMessage = answerItem.firstMessage
                        this.firstMessage.text = if (query != null && firstMessage.toUpperCase().contains(query.toUpperCase())) {
                            try {
                                val stringToSearch = SpannableString(firstMessage)
                                val startPart = firstMessage.toUpperCase().indexOf(query.toUpperCase())
                                stringToSearch.setSpan(BackgroundColorSpan(Color.YELLOW), startPart, startPart + query.length, 0)
                                stringToSearch
                            } catch (e: Throwable) {
                                firstMessage
                            }
                        } else firstMessage

                        firstMessageTypeIcon.makeGone()
                        previewImage.makeGone()
                    }
                }
            }
        }

        /**
         * Used by the image, video, postcard and location branches. The URL is parsed into a Uri,
         * resized to a square of PREFERRED_ANSWER_PREVIEW_IMAGE_SIZE on each side and
         * centre-cropped, so it fills the preview view without distortion.
         */
        private fun setImage(context: Context, previewUrl: String?, view: ImageView) {
            Glide.with(context)
                    .load(Uri.parse(previewUrl))
                    .override(Constants.PREFERRED_ANSWER_PREVIEW_IMAGE_SIZE, Constants.PREFERRED_ANSWER_PREVIEW_IMAGE_SIZE)
                    .centerCrop()
                    .into(view)
        }
    }
}
