package com.syrera.habar.chat

import android.content.Intent
import android.net.Uri
import android.support.v4.content.FileProvider
import android.view.Menu
import android.webkit.MimeTypeMap
import com.syrera.habar.R
import com.syrera.habar.base.SessionChatBaseActivity
import com.syrera.habar.base.models.ImageAttachment
import com.syrera.habar.base.models.LocationMessage
import com.syrera.habar.base.models.MessageType
import com.syrera.habar.base.models.PostCardAttachment
import com.syrera.habar.chat.adapter.ChatMessageViewModel
import com.syrera.habar.chat.adapter.MessageAdapter
import com.syrera.habar.database.MessageModel
import com.syrera.habar.extensions.toSysInfo
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import com.syrera.habar.utils.imagepick.OnImagePickedListener
import com.syrera.habar.view.popup.OnStickerClickListener
import kotlinx.android.synthetic.main.activity_chat.*
import java.io.File

class ChatActivity : SessionChatBaseActivity(),
    ChatAdditionalFragment.OnAdditionalPanelClickListener,
    OnImagePickedListener,
    OnStickerClickListener {

    private var isSelectedMessagesMode: Boolean = false

    // RecyclerView
    private var chatAdapter: MessageAdapter? = null

    private var data: MutableList<ChatMessageViewModel> = mutableListOf()

    /**
     * A long press enters selection mode and toggles the pressed message.
     */
    private fun onMessageLongPressed(selectedItem: ChatMessageViewModel) {
        makeVisible(activity_chat_container_toolbar_select)
        isSelectedMessagesMode = true
        onMessageSelect(selectedItem)
    }

    private fun onMessageClicked(selectedItem: ChatMessageViewModel) {
        val message = selectedItem.message
        when (selectedItem.messageType) {
            MessageType.IMAGE_ATTACHMENT -> {
                val attachment = (message as MessageModel).toSysInfo() as ImageAttachment
                val uri = message.attachmentModels.firstOrNull()?.localPath
                if (uri != null) {
                    AttachmentImageActivity.start(this, "file://$uri", attachment.text)
                }
            }
            MessageType.VIDEO_ATTACHMENT -> {
                val uri = message.attachmentModels.firstOrNull()?.localPath
                if (uri != null) {
                    AttachmentVideoActivity.start(this, uri)
                }
            }
            MessageType.POST_CARD -> {
                val attachment = (message as MessageModel).toSysInfo() as PostCardAttachment
                AttachmentImageActivity.start(this, attachment.url, attachment.text)
            }
            MessageType.LOCATION -> {
                val locations = (message as MessageModel).toSysInfo() as LocationMessage

                // For example, 1.5, 2.5 and signature "Home" give "geo:1.5,2.5?q=1.5,2.5(Home)"; a
                // null signature leaves empty parentheses.
                val uri =
                    "geo:${locations.latitude},${locations.longitude}?q=${locations.latitude}," +
                            "${locations.longitude}(${locations.signature ?: ""})"
                val mapIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(uri))
                // Limited to one maps package; if it is not installed the tap does nothing rather
                // than opening a chooser.
                mapIntent.setPackage("com.google.android.apps.maps")
                if (mapIntent.resolveActivity(packageManager) != null) {
                    startActivity(mapIntent)
                }
            }
            MessageType.DOCUMENT_ATTACHMENT -> {
                val uri = message.attachmentModels.firstOrNull()?.localPath
                if (uri != null) {
                    val mime = MimeTypeMap.getSingleton()
                    val ext = File(Uri.parse(message.attachmentModels.first().localPath).path)
                        .extension
                    // Null for an unrecognised or empty extension.
                    val type = mime.getMimeTypeFromExtension(ext)

                    try {
                        val type1 = type
                        // getUriForFile throws for a file outside the provider's configured paths,
                        // and startActivity throws if no app handles the type; both fall back to
                        // UnknownFileActivity.
                        val data = FileProvider.getUriForFile(
                            this,
                            getString(R.string.file_provider_authority),
                            File(Uri.parse(message.attachmentModels.first().localPath).path)
                        )
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.setDataAndType(data, type1)
                        // A content URI with a read grant lets the viewer app open the file
                        // without access to this app's storage.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.run {
                            startActivity(this)
                        }
                    } catch (e: Exception) {
                        startActivity(UnknownFileActivity.createIntent(this, uri.toString()))
                    }
                }
            }
            else -> {
            }
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        val gotoLocation = menu?.findItem(R.id.menu_location)
        // occupantsLocationAvailable is nullable: true shows "go to location", false offers an
        // exchange, null hides the item.
        if (getChat().occupantsLocationAvailable == true) {
            gotoLocation?.setTitle(R.string.ActionGotoLocation)
            gotoLocation?.isVisible = true
        } else if (getChat().occupantsLocationAvailable == false) {
            gotoLocation?.setTitle(R.string.ExchangeLocationTitle)
            gotoLocation?.isVisible = true
        } else {
            gotoLocation?.isVisible = false
        }
        return super.onPrepareOptionsMenu(menu)
    }

    private fun onMessageSelect(selectedItem: ChatMessageViewModel) {
        // Matched by message equality; a message not in the list changes nothing.
        val d = data.firstOrNull {
            it.message == selectedItem.message
        }

        if (d == null) return
        // Taken before the toggle so the adapter redraws exactly the changed row.
        val index = data.indexOf(d)
        d.isSelected = !d.isSelected
        chatAdapter?.notifyItemChanged(index)

        val selectedItems = data.filter {
            it.isSelected
        }
        filterItems(selectedItems)

        // Deselecting the last item leaves selection mode and hides the selection toolbar.
        if (selectedItems.isEmpty()) {
            makeGone(activity_chat_container_toolbar_select)
            isSelectedMessagesMode = false
        } else {
            activity_chat_text_view_toolbar_select_count.text = selectedItems.size.toString()
        }

    }

}
