/*
 * Renders one message hit in the search results as a Groupie item: the chat name, the send time,
 * the message text with the search query marked, and a click that hands the message back to the
 * caller. bind first turns the stored message into a typed message with toSysInfo, picks the
 * readable text for that type, and only then applies the highlight, so the query is matched
 * against the shown text rather than the raw stored text.
 */
package com.syrera.habar.search

import android.graphics.Color
import android.text.SpannableString
import android.text.style.BackgroundColorSpan

import com.syrera.habar.R
import com.syrera.habar.base.models.AnswerMessage
import com.syrera.habar.base.models.ImageAttachment
import com.syrera.habar.base.models.LocationMessage
import com.syrera.habar.base.models.MessageType
import com.syrera.habar.base.models.PostCardAttachment
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.MessageModel
import com.syrera.habar.extensions.isToday
import com.syrera.habar.extensions.toSysInfo
import com.syrera.habar.utils.qb.QbDialogUtils
import com.xwray.groupie.Item
import com.xwray.groupie.ViewHolder
import kotlinx.android.synthetic.main.li_search_text_message.view.*

import java.text.SimpleDateFormat
import java.util.Locale

class SearchTextMessageItem(val item: MessageModel,
                            val onClickListener: (MessageModel) -> Unit,
                            val chatModel: ChatModel?,
                            val query: String?): Item<ViewHolder>(){
  /**
   * Each item holds its own two formatters. Messages from today show only the clock time, and
   * older ones show the full date and time.
   */
  private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
  private val dateFormat = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault())

  override fun bind(viewHolder: ViewHolder, position: Int) {
    var sysMessage = item.toSysInfo()
    with(viewHolder.itemView){
      // The chat's name as the chat list shows it; chatId when the chat is not stored.
      tvChatName.text = chatModel?.let { QbDialogUtils.getDialogName(it) }?:item.chatId
      val date = if (item.date.isToday()) timeFormat.format(item.date) else dateFormat.format(item.date)

      // Typed messages keep their visible text in their own field, and a null field becomes an
      // empty string. Every other type falls back to item.text unchanged.
      val text = when(sysMessage.type){
        MessageType.ANSWER -> (sysMessage as AnswerMessage).answerText ?: ""
        MessageType.IMAGE_ATTACHMENT -> (sysMessage as ImageAttachment).text ?: ""
        MessageType.POST_CARD -> (sysMessage as PostCardAttachment).text ?: ""
        MessageType.LOCATION -> (sysMessage as LocationMessage).signature ?: ""
        else -> item.text
      }

      tvDate.text = date

      // Highlight the first case-insensitive match of the query
      tvText.text = if(query != null) {
        // Matching ignores case, so "wor" matches "Hello World" at index 6.
        if(text.indexOf(query, ignoreCase = true) != -1) {
          // Here end holds the query length, so the span runs from start to start + length: "wor"
          // in "Hello World" gives 6 to 9. If building the span throws, the row shows the plain
          // text instead.
          try {
            SpannableString(text).apply {
              val start = text.indexOf(query, ignoreCase = true)
              val end = query.length
              setSpan(BackgroundColorSpan(Color.YELLOW), start, start + end, 0)
            }
          }catch (e: Throwable){text}
        }else text
      }else text

      // The callback receives the original MessageModel, not the derived text or the span.
      setOnClickListener { onClickListener.invoke(item) }
    }
  }

  override fun getLayout(): Int = R.layout.li_search_text_message
}
