/*
 * Renders text chat messages in a RecyclerView through an adapter delegate. For each row it checks
 * whether the message falls on a different calendar day from the message above it, and passes that
 * result to a nested ViewHolder. The ViewHolder fills the shared message header through initViews
 * from its MessageViewHolder base, highlights the search query in the body, and starts a link
 * preview for the first URL in the text. Preview loading is cancelled before each rebind and again
 * when a row is detached from the window.
 */
package com.syrera.habar.chat.adapter

import android.app.Activity
import android.graphics.Color
import android.support.constraint.ConstraintLayout
import android.support.constraint.ConstraintSet
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.syrera.habar.R
import com.syrera.habar.utils.HabarUtils
import com.syrera.habar.utils.ResourceUtils
import com.syrera.habar.utils.StringUtils
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.utils.ui.UiUtils
import com.syrera.habar.view.previewUrl.LoadListener
import com.syrera.habar.view.previewUrl.PreviewUrlView
import com.hannesdorfmann.adapterdelegates3.AdapterDelegate
import com.quickblox.chat.model.QBChatDialog

import java.util.Calendar

/**
 * Every ViewHolder this delegate creates gets these constructor values unchanged. When query is
 * non-null, it is the text to highlight in message bodies.
 */
class ChatTextDelegate(
        activity: Activity,
        private val isPrivate: Boolean,
        val currentUserId: Int,
        val chatDialog: QBChatDialog,
        private val onLongClickListener: (ChatMessageViewModel) -> Unit,
        private val onClickListener: (ChatMessageViewModel) -> Unit,
        private val query: String?
) : AdapterDelegate<List<ChatMessageViewModel>>() {

    /**
     * The inflater is taken once from the activity and reused for every row that
     * onCreateViewHolder creates.
     */
    private val inflater: LayoutInflater = activity.layoutInflater

    /**
     * This returns true for every position, so this delegate renders any item the adapter routes
     * to it as a text message.
     */
    override fun isForViewType(items: List<ChatMessageViewModel>, position: Int): Boolean =
            true

    override fun onBindViewHolder(
            items: List<ChatMessageViewModel>,
            position: Int,
            holder: RecyclerView.ViewHolder,
            payloads: List<Any>
    ) {
        // The cast holds because onCreateViewHolder creates only this ViewHolder type.
        val viewHolder = holder as ViewHolder

        val item = items[position]
        val itemEntity = item.message

        // The first item has no predecessor, so it gets null here and keeps isNextDay true.
        val prevItem = if (position > 0) {
            items[position - 1]
        } else {
            null
        }

        // The default is true, so a message with nothing above it counts as starting a new day.
        var isNextDay = true

        // The year and day-of-year of the two messages' dates are compared, read in the device's
        // default time zone.
        if (prevItem != null) {
            // One Calendar is reused for both dates. The day and year are read right after each
            // timeInMillis assignment, so the two readings stay separate.
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = prevItem.message.date.time
            val prevDay = calendar.get(Calendar.DAY_OF_YEAR)
            val prevYear = calendar.get(Calendar.YEAR)

            calendar.timeInMillis = itemEntity.date.time
            val currentDay = calendar.get(Calendar.DAY_OF_YEAR)
            val currentYear = calendar.get(Calendar.YEAR)
            // Both fields must match. Day 69 of one year and day 69 of the next share DAY_OF_YEAR
            // but differ in YEAR, so isNextDay stays true.
            if (prevDay == currentDay && prevYear == currentYear) {
                isNextDay = false
            }
        }

        viewHolder.bind(item, prevItem, isNextDay)
    }

    /**
     * This runs when a row leaves the window. The cast relies on this delegate having created the
     * holder, and cancelling stops any link preview still loading for that row.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder?) {
        super.onViewDetachedFromWindow(holder)
        Log.d("#HABAR ", "detached from window")
        (holder as ViewHolder).cancelPreviewLoading()
    }

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        // The row is inflated with attachToRoot false because RecyclerView attaches it to the list
        // itself.
        val view: View = inflater.inflate(R.layout.item_chat_message, parent, false)
        return ViewHolder(
                view,
                isPrivate,
                currentUserId,
                chatDialog,
                query,
                onLongClickListener,
                onClickListener
        )
    }

    /**
     * Binds one text message row. The header, selection and click handling come from
     * MessageViewHolder, and this class adds the highlighted body and the link preview.
     */
    class ViewHolder(
            itemView: View,
            isPrivate: Boolean,
            currentUserId: Int,
            chatDialog: QBChatDialog,
            private val query: String?,
            onLongClickListener: (ChatMessageViewModel) -> Unit,
            onClickListener: (ChatMessageViewModel) -> Unit
    ) : MessageViewHolder(
            itemView,
            isPrivate,
            currentUserId,
            chatDialog,
            onLongClickListener,
            onClickListener
    ) {

        /**
         * The view is looked up once per holder and kept across rebinds. The !! throws when the
         * holder is created if the layout has no such view.
         */
        val previewUrlView: PreviewUrlView =
                itemView.findViewById<PreviewUrlView>(R.id.previewUrl)!!

        fun bind(
                item: ChatMessageViewModel,
                prevItem: ChatMessageViewModel?,
                isNextDay: Boolean
        ) {

            val itemEntity = item.message

            val text = itemEntity.text

            with(itemView) {

                val ivStatus: ImageView = findViewById(R.id.ivStatus)
                val container: ConstraintLayout = findViewById(R.id.container)
                val tvName: TextView = findViewById(R.id.tvName)
                val tvDate: TextView = findViewById(R.id.tvDate)
                val tvTime: TextView = findViewById(R.id.tvTime)
                val viewSelect: FrameLayout = findViewById(R.id.view_select)

                // The header views are passed to the base class together with item, prevItem and
                // isNextDay, which decide how those views are filled.
                initViews(
                        item,
                        prevItem,
                        isNextDay,
                        ivStatus,
                        container,
                        tvName,
                        tvDate,
                        tvTime,
                        viewSelect
                )

                val containerLayout: ConstraintLayout =
                        itemView.findViewById(R.id.container)
                // bindPreviewUrl first cancels and hides any preview left over from this row's
                // previous message, then starts a new load if the text has a URL.
                bindPreviewUrl(text, containerLayout)

                val tvMessage: TextView =
                        findViewById(R.id.tvMessage)

                // Highlights the first case-insensitive match of the search query
                val resultMessage: CharSequence? = when {
                    query == null -> text
                    // Matching compares upper-cased copies of both strings. When there is no
                    // match, the text is shown unstyled.
                    text.toUpperCase().indexOf(query.toUpperCase()) == -1 -> {
                        text
                    }
                    else -> {
                        try {
                            val string = SpannableString(text)
                            // The index found in the upper-cased text is used as the span start in
                            // the original text. For example, text "Hello World" with query
                            // "world" gives a span from 6 to 11.
                            val startSpanIndex = text.toUpperCase().indexOf(query.toUpperCase())
                            string.setSpan(
                                    BackgroundColorSpan(Color.YELLOW),
                                    startSpanIndex,
                                    startSpanIndex + query.length,
                                    0
                            )
                            string
                        } catch (e: Throwable) {
                            text
                        }
                    }
                }

                tvMessage.text = resultMessage
                // The size is read from preferences on every bind and applied in pixels.
                tvMessage.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.getTextSizeDPFromPrefs())
            }
        }

        private fun bindPreviewUrl(
                text: String,
                container: ConstraintLayout
        ) {
            // Only the first URL found in the text gets a preview. A null result means no load is
            // started.
            val url = StringUtils.searchFirstUrl(text)
            // Cancelling and hiding happen before the null check, so rebinding to a message
            // without a URL also clears the old preview.
            cancelPreviewLoading()
            previewUrlView.makeGone()
            url?.also {
                // Each bind sets a new listener, which replaces the one left from the row's
                // earlier message.
                previewUrlView.listener =
                        object : LoadListener {
                            override fun successful() {
                                // The preview stays gone until loading reports success.
                                previewUrlView.makeVisible()


                                // The preview width is the window width minus eight margins. For
                                // example, if dpToPx(4) gives 12 on a 1080px-wide window, the
                                // width is 1080 - 96 = 984.
                                val margin = ResourceUtils.dpToPx(4)
                                val previewWidth =
                                        HabarUtils.windowWidth(itemView.context) - (margin * 8)
                                // Only the width changes; the preview keeps its current layout
                                // height.
                                val lp = ConstraintLayout.LayoutParams(
                                        previewWidth,
                                        previewUrlView.layoutParams.height
                                )
                                previewUrlView.layoutParams = lp

                                // The constraints are cloned from the container's current state,
                                // so applying them changes only the preview's top, start and end
                                // links.
                                val set = ConstraintSet()
                                set.clone(container)

                                // The top is tied to the bottom of tvName, which places the
                                // preview one margin below the sender name.
                                set.connect(
                                        previewUrlView.id,
                                        ConstraintSet.TOP,
                                        container.findViewById<TextView>(R.id.tvName).id,
                                        ConstraintSet.BOTTOM, margin
                                )
                                set.connect(
                                        previewUrlView.id,
                                        ConstraintSet.START, container.id, ConstraintSet.START, margin
                                )
                                set.connect(
                                        previewUrlView.id,
                                        ConstraintSet.END,
                                        container.id,
                                        ConstraintSet.END,
                                        margin
                                )
                                set.applyTo(container)
                                // A new layout pass is requested so the changed size and
                                // constraints take effect.
                                previewUrlView.requestLayout()
                            }

                            override fun notSuccessfull() {
                                // If loading fails, the preview stays hidden.
                                previewUrlView.makeGone()
                            }
                        }
                // The load starts only after the listener is assigned, so its callbacks go to this
                // bind's listener.
                previewUrlView.loadPreview(it)
            }
        }

        /**
         * This is called from bindPreviewUrl before each bind and from the delegate's
         * onViewDetachedFromWindow.
         */
        fun cancelPreviewLoading() {
            previewUrlView.cancel()
        }
    }

    companion object {
        private val TAG = "#HABAR " + ChatTextDelegate::class.java.simpleName
    }
}
