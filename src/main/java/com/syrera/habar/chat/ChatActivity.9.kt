package com.syrera.habar.chat

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.core.net.toFile
import com.syrera.habar.R
import com.syrera.habar.base.SessionChatBaseActivity
import com.syrera.habar.chat.adapter.ChatMessageViewModel
import com.syrera.habar.chat.interactors.ChatInteractor
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.UserHelper
import com.syrera.habar.location.user_settings.time.ChatSettingsAccessListActivity
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.imagepick.OnImagePickedListener
import com.syrera.habar.view.popup.OnStickerClickListener
import com.syrera.habar.view.popup.StickersPopupWindow
import com.quickblox.chat.model.QBChatDialog
import java.io.File
import java.util.Date
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlinx.android.synthetic.main.activity_chat.*

class ChatActivity : SessionChatBaseActivity(), ChatAdditionalFragment.OnAdditionalPanelClickListener, OnImagePickedListener, OnStickerClickListener {

    private val REQUEST_CODE_ACCESS_SETTINGS = 1261

    override fun getResId(): Int = R.layout.activity_chat

    companion object {
        private const val KEY_DIALOG_ID = "KEY_DIALOG_ID"
        private const val KEY_CHAT = "KEY_CHAT"
        private const val KEY_MESSAGE_QUERY = "KEY_MESSAGE_QUERY"
        private const val KEY_MESSAGE_ID = "KEY_MESSAGE_ID"
        private const val KEY_MESSAGE_DATE = "KEY_MESSAGE_DATE"
        private const val KEY_CHAT_FOR_SEARCH = "KEY_CHAT_FOR_SEARCH"

        fun start(activity: Activity, fr: Fragment?, dialogId: String, chatModel: ChatModel) {
            val intent = Intent(activity, ChatActivity::class.java)
                    .apply {
                        putExtra(KEY_DIALOG_ID, dialogId)
                        putExtra(KEY_CHAT, chatModel)
                    }
            if (fr != null) {
                fr.startActivity(intent)
            } else {
                activity.startActivity(intent)
            }
        }

        fun startForResult(activity: Activity, fr: Fragment?, code: Int, dialogId: String, chatModel: ChatModel) {
            // The activity is launched only after the dialog lookup emits; on error nothing is
            // launched and the trace is only printed.
            ChatHelper.getDialogById(dialogId).subscribe(
                    {
                        // The dialog photo replaces the caller's avatarUrl only when present, and
                        // the caller's model is changed in place.
                        if (it.photo != null) {
                            chatModel.avatarUrl = it.photo
                        }

                        val intent = Intent(activity, ChatActivity::class.java).apply {
                            putExtra(KEY_DIALOG_ID, dialogId)
                            putExtra(KEY_CHAT, chatModel)
                        }

                        // Launching through the fragment routes the result to that fragment
                        // instead of the activity.
                        if (fr != null) {
                            fr.startActivityForResult(intent, code)
                        } else {
                            activity.startActivityForResult(intent, code)
                        }
                    }, Throwable::printStackTrace
            )
        }

        fun start(context: Context, dialogId: String, chatModel: ChatModel, chatForSearch: Boolean = false) {
            context.startActivity(Intent(context, ChatActivity::class.java).apply {
                putExtra(KEY_DIALOG_ID, dialogId)
                putExtra(KEY_CHAT, chatModel)
                putExtra(KEY_CHAT_FOR_SEARCH, chatForSearch)
            })
        }

        fun start(context: Context, chatModel: ChatModel) {
            context.startActivity(Intent(context, ChatActivity::class.java).apply {
                putExtra(KEY_DIALOG_ID, chatModel.chatId)
                putExtra(KEY_CHAT, chatModel)
            })
        }

        fun start(context: Context, dialogId: String, chatModel: ChatModel, query: String, messageId: String, messageDate: Date, chatForSearch: Boolean = false) {

            context.startActivity(Intent(context, ChatActivity::class.java).apply {
                putExtra(KEY_DIALOG_ID, dialogId)
                putExtra(KEY_CHAT, chatModel)
                putExtra(KEY_MESSAGE_QUERY, query)
                putExtra(KEY_MESSAGE_ID, messageId)
                putExtra(KEY_MESSAGE_DATE, messageDate)
                putExtra(KEY_CHAT_FOR_SEARCH, chatForSearch)
            })
        }
    }

    private var isAttachmentPanelAnimated = false

    private var chatModel: ChatModel by extra(KEY_CHAT)
    private var query: String? by extra(KEY_MESSAGE_QUERY)
    private var messageId: String? by extra(KEY_MESSAGE_ID)
    private var messageDate: Date? by extra(KEY_MESSAGE_DATE)
    private val dialogId: String by extra(KEY_DIALOG_ID)
    private val chatForSearch: Boolean by extra(KEY_CHAT_FOR_SEARCH, false)

    private val qbChat: QBChatDialog by lazy { chat.dialog }
    // Built on first use from the dialogId and chatModel extras, so it must not be touched before
    // the intent is available; qbChat goes through this instance.
    private val chat: ChatInteractor by lazy { ChatInteractor(this, dialogId, chatModel) }
    private val stickerPopupWindow: StickersPopupWindow by lazy { StickersPopupWindow(this, this) }

    // Reads the intent extra on first access; a later assignment replaces the value
    private fun <T> extra(key: String, defaultValue: T? = null): ReadWriteProperty<ChatActivity, T> =
            object : ReadWriteProperty<ChatActivity, T> {
                private var value: Any? = null
                // The loaded flag, not a null check, marks the first read, so a null extra is read
                // from the intent only once.
                private var loaded = false

                @Suppress("UNCHECKED_CAST")
                override fun getValue(thisRef: ChatActivity, property: KProperty<*>): T {
                    if (!loaded) {
                        // A missing bundle, a missing key or a stored null all fall back to
                        // defaultValue, and the result is cached even when it is null.
                        value = thisRef.intent.extras?.get(key) ?: defaultValue
                        loaded = true
                    }
                    return value as T
                }

                override fun setValue(thisRef: ChatActivity, property: KProperty<*>, value: T) {
                    this.value = value
                    // After an assignment the intent is never consulted again for this property.
                    loaded = true
                }
            }

    private fun sendMultipleAttachments(uris: MutableMap<File, Int>) {
        chat.sendMultipleAttachments(uris)
    }

    private fun sendSingleAttachment(uri: Uri) {
        chat.sendSingleAttachment(uri)
    }

    override fun downloadAllAttachments(attachmentMessages: ArrayList<ChatMessageViewModel>) {
        chat.downloadAllAttachments(attachmentMessages).subscribe({
            openFile(it, "")
        }, {
            RequestExecutor.handleException(this@ChatActivity, it)
        })
    }

    private fun shareAll(attachments: ArrayList<File>) {
        // Each file gets its own chooser, so only 1 to 9 files are shared; an empty list does
        // nothing.
        if (attachments.isNotEmpty() && attachments.size < 10) {
            attachments.forEachIndexed { index, file ->
                share(file)
            }
        } else if (attachments.size > 10) {
            Toast.makeText(this, getString(R.string.can_share_till_it), Toast.LENGTH_SHORT).show()
        }
    }

    private fun openFile(fileUri: Uri, mimeType: String) {
        // The type comes only from the file extension; with an unknown extension nothing is opened
        // and no message is shown. toFile accepts only file-scheme URIs.
        val mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileUri.toFile().extension)
        if (mimeTypeFromExtension != null) {
            try {
                startActivity(createShareIntent(fileUri, mimeType, mimeTypeFromExtension))
            } catch (e: Exception) {
                Toast.makeText(this, getString(R.string.cannot_open_extension, fileUri.toFile().extension), Toast.LENGTH_SHORT).show()
                startActivity(UnknownFileActivity.createIntent(this, fileUri.toString()))
            }
        }
    }

    private fun createShareIntent(fileUri: Uri?, mimeType: String?, mimeTypeFromExtension: String): Intent {
        // The file is exposed as a FileProvider content URI with read permission, since file URIs
        // cannot be handed to other apps on newer Android; the file must sit under the provider's
        // configured paths or getUriForFile throws.
        return Intent(Intent.ACTION_VIEW)
                .setDataAndType(FileProvider.getUriForFile(this,
                        getString(R.string.file_provider_authority),
                        fileUri!!.toFile()), mimeTypeFromExtension)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    private fun getDialogMessage(selectedMessages: List<ChatMessageViewModel>): String {
        val size = selectedMessages.size
        var message = ""

        val words = resources.getStringArray(R.array.message_words)

        if (size == 1) {
            val currentMessage = selectedMessages.first().message
            val selfId = SharedPrefsHelper.getInstance().qbUserId

            // A single message from another user, or with no sender, names the sender; a single
            // own message uses the counted form, which gives words[0].
            if (currentMessage.senderId == null || currentMessage.senderId != selfId) {
                val senderId = currentMessage.senderId


                message = resources.getString(R.string.DeleteMessageFrom) + " " + UserHelper.getUserById(senderId)?.fullName
            } else {
                val word = when {
                    // Picks the word form from the count: 1, 21 and 101 take words[0]; 2–4 and
                    // 22–24 take words[1]; 11–19, 12–14 and everything else take words[2].
                    size % 100 == 1 -> words[0]
                    size % 100 in 11..19 -> words[2]
                    size % 10 in 2..4 -> words[1]
                    else -> words[2]
                }
                message = resources.getString(R.string.DeleteMessage) + " " + size.toString() + " " + word

            }

        } else if (size > 1) {
            val word = when {
                size % 100 == 1 -> words[0]
                size % 100 in 11..19 -> words[2]
                size % 10 in 2..4 -> words[1]
                else -> words[2]
            }
            message = resources.getString(R.string.DeleteMessage) + " " + size.toString() + " " + word
        }

        // An empty selection returns an empty string.
        return message
    }

    private fun showSelectAccessSettingsDialog(message: ChatMessageViewModel) {

        val intent = Intent(this, ChatSettingsAccessListActivity::class.java).putExtra("ARG_MESSAGE", message.message.id)

        // Private dialogs pass the sender as ARG_USER, group dialogs pass the dialog id as
        // ARG_CHAT; never both.
        if (qbChat.isPrivate) {
            intent.putExtra("ARG_USER", message.message.senderId)
        } else {
            intent.putExtra("ARG_CHAT", qbChat.dialogId)
        }

        startActivityForResult(intent, REQUEST_CODE_ACCESS_SETTINGS)
    }

    private fun toggleAttachmentPanel() {
        // The flag blocks a toggle while a show or hide animation runs, so the two animations
        // never overlap.
        if (isAttachmentPanelAnimated) {
            return
        }
        if (expandableLayout.visibility == View.GONE) {
            isAttachmentPanelAnimated = true
            ObjectAnimator.ofFloat(expandableLayout, View.SCALE_Y, 0.0f, 1.0f).setDuration(200).start()
            // Made visible right after the scale starts, so the panel grows from zero height
            // instead of appearing at full size.
            expandableLayout.visibility = View.VISIBLE

            val animatorSet = AnimatorSet()

            // AnimatorSet duration overrides every child, so the icons scale in 150 ms.
            animatorSet.duration = 150

            animatorSet.addListener(object : Animator.AnimatorListener {
                override fun onAnimationCancel(animation: Animator?) = Unit

                override fun onAnimationRepeat(animation: Animator?) = Unit

                override fun onAnimationEnd(animation: Animator?) {
                    // The flag clears only when the icon set ends, about 250 ms after the toggle.
                    isAttachmentPanelAnimated = false
                }

                override fun onAnimationStart(animation: Animator?) = Unit
            })

            val animatorList = listOf(
                    scaleMaxAnimator(imagePick),
                    scaleMaxAnimator(videoPick),
                    scaleMaxAnimator(galleryPick),
                    scaleMaxAnimator(locationPick),
                    scaleMaxAnimator(postcardPick),
                    scaleMaxAnimator(filePick)

            ).flatten()

            animatorSet.playTogether(animatorList)

            // The icons start 100 ms after the panel begins its 200 ms expansion, so they grow
            // inside an already opening panel.
            Handler().postDelayed({ animatorSet.start() }, 100)
        } else {
            startHideAttachmentPanelAnimation()
        }
    }

    private fun hideAttachmentPanel() {
        if (isAttachmentPanelAnimated) {
            return
        }
        if (expandableLayout.visibility == View.VISIBLE) {
            startHideAttachmentPanelAnimation()
        }
    }

    private fun startHideAttachmentPanelAnimation() {
        isAttachmentPanelAnimated = true
        val animatorSet = AnimatorSet()

        animatorSet.duration = 150

        // The panel collapses over 250 ms while the icons shrink over 150 ms.
        ObjectAnimator.ofFloat(expandableLayout, View.SCALE_Y, 1.0f, 0.0f).setDuration(250).start()

        val animatorList = listOf(
                scaleMinAnimator(imagePick),
                scaleMinAnimator(videoPick),
                scaleMinAnimator(galleryPick),
                scaleMinAnimator(locationPick),
                scaleMinAnimator(postcardPick),
                scaleMinAnimator(filePick)
        ).flatten()

        animatorSet.playTogether(animatorList)

        animatorSet.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator?) = Unit

            override fun onAnimationRepeat(animation: Animator?) = Unit

            override fun onAnimationEnd(animation: Animator?) {
                // GONE is set only after the icons finish, so the visibility checks in toggle and
                // hide see the panel as open until then.
                expandableLayout.visibility = View.GONE
                isAttachmentPanelAnimated = false

            }

            override fun onAnimationStart(animation: Animator?) = Unit

        })

        animatorSet.start()
    }

    // Returns the X and Y animators separately so callers can flatten them into one playTogether
    // list.
    private fun scaleMinAnimator(view: View): List<Animator> {
        val X = ObjectAnimator.ofFloat(view, View.SCALE_X, 1.0f, 0.0f)
        val Y = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1.0f, 0.0f)

        return listOf(X, Y)
    }

    private fun scaleMaxAnimator(view: View): List<Animator> {
        val X = ObjectAnimator.ofFloat(view, View.SCALE_X, 0.0f, 1.0f)
        val Y = ObjectAnimator.ofFloat(view, View.SCALE_Y, 0.0f, 1.0f)

        return listOf(X, Y)
    }

    override fun onImagePickClosed(requestCode: Int) {
        Unit
    }

    override fun onImagePicked(requestCode: Int, file: File) {
        // Other request codes are ignored.
        if (requestCode == REQUEST_CODE_IMAGE) {
            chat.uploadSingleFiles(file)
        }
    }

    override fun onImagePicked(requestCode: Int, files: MutableList<File>) {

        if (requestCode == REQUEST_CODE_GALLERY) {
            chat.uploadMultipleFiles(files)
        }
    }

    override fun onPickers(requestCode: Int) {
        // Forwarding needs chosen messages, window focus and loaded dialog data; only then is
        // select mode left.
        if (requestCode == REQUEST_FORWARD) {
            (forwardDeleteController.chosenMessages)?.let {
                if (it.isNotEmpty()) {
                    if (this@ChatActivity.hasWindowFocus()) {
                        chat.baseDialogData?.let { baseDialogData ->
                            ForwardActivity.startForResult(this@ChatActivity, REQUEST_FORWARD_ACTIVITY, it, baseDialogData)
                            showActionBar()
                            forwardDeleteController.isSelectMode = false
                            hideActionMenu()
                        }
                    }
                }
            }
        }
    }

    private fun share(file: File) {

        val mimeTypeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension)
        // Used only for the fallback screen; sharing itself goes through the FileProvider URI.
        val path = Uri.parse(file.path)
        try {
            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this@ChatActivity, getString(R.string.file_provider_authority), file))
                // Null when the extension is unknown.
                type = mimeTypeFromExtension
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(shareIntent, getString(R.string.ShareButton)))
        } catch (e: Exception) {
            startActivity(UnknownFileActivity.createIntent(this, path.toString()))
        }
    }
}
