package com.syrera.habar.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.util.Log
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.GsonBuilder
import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.base.SessionChatBaseActivity
import com.syrera.habar.base.models.ChatMessageType
import com.syrera.habar.base.models.ChatMessageTypeDeserializer
import com.syrera.habar.base.models.MessageType
import com.syrera.habar.base.models.PostCardAttachment
import com.syrera.habar.base.models.StickerAttachment
import com.syrera.habar.chat.adapter.ChatMessageViewModel
import com.syrera.habar.extensions.toSysInfo
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.utils.imagepick.OnImagePickedListener
import com.syrera.habar.view.popup.OnStickerClickListener
import kotlinx.android.synthetic.main.activity_chat.*
import java.io.File
import java.io.FileOutputStream

/**
 * Chat screen that also receives the picks from the additional panel, the image picker and the
 * sticker popup.
 */
class ChatActivity : SessionChatBaseActivity(), ChatAdditionalFragment.OnAdditionalPanelClickListener, OnImagePickedListener, OnStickerClickListener {

    /**
     * Set while a reply to a single message is being composed. Selecting anything other than
     * exactly one message drops back to normal input.
     */
    private var isAnswerMessageMode: Boolean = false
    private var data: MutableList<ChatMessageViewModel> = ArrayList()

    /**
     * Shows or hides the selection toolbar actions. With exactly one item the choice depends on
     * its message type. Otherwise answer and share are always hidden, and copy is shown only when
     * every selected item is text.
     */
    private fun filterItems(selectedItems: List<ChatMessageViewModel>) {
        var notTextMsg: ChatMessageViewModel? = null

        if (selectedItems.size == 1) {
            when (selectedItems.first().messageType) {
                MessageType.TEXT -> {
                    makeVisible(activity_chat_image_answer)
                    makeVisible(activity_chat_image_remove)
                    makeVisible(activity_chat_image_copy)
                    makeVisible(activity_chat_image_resend)
                    makeGone(activity_chat_image_share)
                }
                MessageType.STICKER -> {
                    makeVisible(activity_chat_image_answer)
                    makeVisible(activity_chat_image_remove)
                    makeGone(activity_chat_image_copy)
                    makeVisible(activity_chat_image_resend)
                    makeVisible(activity_chat_image_share)
                }
                MessageType.POST_CARD -> {
                    makeVisible(activity_chat_image_answer)
                    makeVisible(activity_chat_image_remove)
                    makeGone(activity_chat_image_copy)
                    makeVisible(activity_chat_image_resend)
                    makeVisible(activity_chat_image_share)
                }
                MessageType.LOCATION_RIGHT -> {
                    makeGone(activity_chat_image_answer)
                    makeVisible(activity_chat_image_remove)
                    makeGone(activity_chat_image_copy)
                    makeVisible(activity_chat_image_resend)
                    makeGone(activity_chat_image_share)
                }
                MessageType.LOCATION -> {
                    makeVisible(activity_chat_image_answer)
                    makeVisible(activity_chat_image_remove)
                    makeGone(activity_chat_image_copy)
                    makeVisible(activity_chat_image_resend)
                    makeVisible(activity_chat_image_share)
                }
                MessageType.IMAGE_ATTACHMENT, MessageType.VIDEO_ATTACHMENT -> {
                    makeVisible(activity_chat_image_answer)
                    makeVisible(activity_chat_image_remove)
                    makeGone(activity_chat_image_copy)
                    makeVisible(activity_chat_image_resend)
                    makeVisible(activity_chat_image_share)
                }
                MessageType.DOCUMENT_ATTACHMENT -> {
                    makeVisible(activity_chat_image_answer)
                    makeVisible(activity_chat_image_remove)
                    makeGone(activity_chat_image_copy)
                    makeVisible(activity_chat_image_resend)
                    makeVisible(activity_chat_image_share)
                }
                MessageType.SOUND_ATTACHMENT -> {
                    makeVisible(activity_chat_image_answer)
                    makeVisible(activity_chat_image_remove)
                    makeGone(activity_chat_image_copy)
                    makeVisible(activity_chat_image_resend)
                    makeGone(activity_chat_image_share)
                    makeVisible(activity_chat_image_share)
                }
                MessageType.CALL -> {
                    makeGone(activity_chat_image_answer)
                    makeVisible(activity_chat_image_remove)
                    makeGone(activity_chat_image_copy)
                    makeVisible(activity_chat_image_resend)
                    makeGone(activity_chat_image_share)
                }
                else -> {
                    makeVisible(activity_chat_image_answer)
                    makeVisible(activity_chat_image_remove)
                    makeGone(activity_chat_image_copy)
                    makeVisible(activity_chat_image_resend)
                    makeGone(activity_chat_image_share)
                }
            }
        } else {

            // Only whether any non-text item exists matters, so keeping the last one found is
            // enough.
            selectedItems.forEach {
                if (it.messageType != MessageType.TEXT) {
                    notTextMsg = it
                }
            }
            if (notTextMsg != null) {
                makeGone(activity_chat_image_answer)
                makeVisible(activity_chat_image_remove)
                makeGone(activity_chat_image_copy)
                makeVisible(activity_chat_image_resend)
                makeGone(activity_chat_image_share)
            } else {
                // An empty selection also lands here, since no non-text item is found.
                makeGone(activity_chat_image_answer)
                makeVisible(activity_chat_image_copy)
                makeVisible(activity_chat_image_resend)
                makeGone(activity_chat_image_share)
            }
            // A reply needs exactly one target, so reply mode is left when the selection changes
            // to any other count.
            if (isAnswerMessageMode) setEditTextToNormalMode()
        }
    }

    private fun showDeleteDialog() {
        // The selection is captured before the dialog opens, so confirming deletes the messages
        // selected at that moment.
        val filteredData = data.filter { it.isSelected }
        val message = getDialogMessage(filteredData)
        MaterialDialog.Builder(this)
                .content(message)
                .positiveText(R.string.DialogOk)
                .negativeText(R.string.ButtonCancel)
                .onPositive { dialog, which ->
                    chat.deleteMessages(filteredData.map { it.message })
                    hideSelectedToolbar()
                }
                .show()
    }


    /**
     * Only selected text messages are copied; other types are skipped. Each one ends with CRLF, so
     * "a" and "b" become "a\r\nb\r\n". With no text selected the clip is an empty string.
     */
    private fun copyToClipBoard() {
        var resultString = ""
        val resultList = data.filter { it.isSelected }
        resultList.filter { it.messageType == MessageType.TEXT }.forEach {
            resultString += it.message.text + "\r\n"
        }
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("", resultString)
        clipboard.primaryClip = clip
        hideSelectedToolbar()
    }

    /**
     * Shares the first selected message only, choosing how by the type parsed from its systemInfo
     * JSON.
     */
    private fun shareAttachment() {
        val chatMessageType: ChatMessageType?
        val message1 = data.filter { it.isSelected }.firstOrNull()?.message
        val systemInfo = message1?.systemInfo
        chatMessageType = if (message1 != null && systemInfo != null) {
            try {
                // Gson reads only @Expose fields here, and ChatMessageType goes through its own
                // deserializer.
                GsonBuilder()
                    .excludeFieldsWithoutExposeAnnotation()
                    .registerTypeAdapter(ChatMessageType::class.java, ChatMessageTypeDeserializer())
                    .create()
                    .fromJson(systemInfo, ChatMessageType::class.java)
            } catch (t: Throwable) {
                // A parse failure is logged and yields null, which falls through to the generic
                // attachment branch.
                Log.e("json -> toObject", systemInfo, t)
                null
            }
        } else {
            null
        }
        // A null type covers no selection, missing systemInfo and bad JSON; all of these take the
        // else branch.
        when (chatMessageType?.type) {
            MessageType.STICKER -> {
                val sysInfo = message1?.toSysInfo() as StickerAttachment
                // The drawable is looked up by name; a sticker with id 5 maps to "sticker_5".
                val packName = "sticker_${sysInfo.id}"
                val id = resources.getIdentifier(packName, "drawable", HabarApp.getInstance().packageName)
                val bitmap = BitmapFactory.decodeResource(resources, id)
                val pathOfExternalStorage = Environment.getExternalStorageDirectory().toString()
                // The PNG is written to the external storage root under the same name, so sharing
                // the same sticker again overwrites it.
                val saveFile = File(pathOfExternalStorage, "${packName}.png")
                val fileOutputStream = FileOutputStream(saveFile)
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream)
                fileOutputStream.flush()
                fileOutputStream.close()
                share(saveFile)
            }
            MessageType.POST_CARD -> {
                val sysInfo = message1?.toSysInfo() as PostCardAttachment
                // Only the last URL path segment is used as the file name, so ".../cards/abc.jpg"
                // becomes "abc.jpg". The file is expected to be in the external storage root
                // already.
                val postcardName = Uri.parse(sysInfo.url).pathSegments.last()
                val pathOfExternalStorage = Environment.getExternalStorageDirectory().toString()
                share(File(pathOfExternalStorage, postcardName))
            }
            else -> {
                // Shares the first attachment's local file; nothing happens when there is no
                // attachment or no local path.
                message1?.attachmentModels?.firstOrNull()?.localPath?.let {
                    share(File(it))
                }
            }
        }
    }

}
