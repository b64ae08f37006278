package com.syrera.habar.chat

import android.app.Activity
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.OpenableColumns
import android.support.design.widget.AppBarLayout
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.syrera.habar.R
import com.syrera.habar.base.SessionChatBaseActivity
import com.syrera.habar.base.models.Sticker
import com.syrera.habar.base.select.SelectedItems
import com.syrera.habar.chat.adapter.ChatMessageViewModel
import com.syrera.habar.chat.image.ImageFileViewModel
import com.syrera.habar.database.MessageModel
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.keyboard.HabarKeyboardView
import com.syrera.habar.location.user.UsersLocationActivity
import com.syrera.habar.location.user_settings.LocationSharingState
import com.syrera.habar.location.user_settings.time.ChatSettingsAccessListActivity
import com.syrera.habar.services.chatjob.ResendMessageListJob
import com.syrera.habar.utils.FileUtils
import com.syrera.habar.utils.ImageUtils
import com.syrera.habar.utils.NetworkConnectivityManager
import com.syrera.habar.utils.Toaster
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.imagepick.GetFilepathFromUriTask
import com.syrera.habar.utils.imagepick.OnImagePickedListener
import com.syrera.habar.utils.qb.QbDialogUtils
import com.syrera.habar.utils.ui.DialogUtils
import com.syrera.habar.view.popup.OnStickerClickListener
import com.quickblox.chat.model.QBDialogType
import com.quickblox.users.model.QBUser
import org.jetbrains.anko.startActivity
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage
import rx.functions.Action0
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

/**
 * Chat screen. Routes results from pickers and sub-screens into the chat, and handles menu actions
 * and back navigation.
 */
class ChatActivity : SessionChatBaseActivity(), ChatAdditionalFragment.OnAdditionalPanelClickListener, OnImagePickedListener, OnStickerClickListener {

    companion object {
        const val KEY_DIALOG_ID = "KEY_DIALOG_ID"

        private const val KEY_CHAT = "KEY_CHAT"
        private const val EXTRA_QB_USERS = "qb_users"
        private const val GOOGLE_PLACE_NAME = "KEY_GOOGLE_PLACE_NAME"
        private const val KEY_GOOGLE_PLACE = "KEY_GOOGLE_PLACE"
        private const val KEY_SENDED_MESSAGE = "KEY_SENDED_MESSAGE"
        private const val KEY_FILES = "FILES_KEY"
        private const val KEY_USERS_IDS = "KEY_USERS_IDS"
        private const val ARG_STATE = "ARG_STATE"
        private const val ARG_USER = "ARG_USER"
        private const val ARG_CHAT = "ARG_CHAT"
        private const val ARG_MESSAGE = "ARG_MESSAGE"

        /**
         * Limit in bytes, 100,000,000. It is compared with file lengths and provider sizes, and a
         * larger attachment gets a toast instead of being sent.
         */
        private const val MAX_ATTACHMENT_SIZE = 100000000

        private const val REQUEST_FORWARD_MESSAGES = 175
        private const val REQUEST_DOCUMENT_PICK = 181
        private const val INTENT_REQUEST_PICK_MEDIA_FOR_IMAGE_MESSAGE = 183
        private const val INTENT_REQUEST_TAKE_MEDIA_FOR_IMAGE_MESSAGE = 212
        private const val INTENT_REQUEST_LOCATION = 1256
        private const val REQUEST_UPDATE_DIALOG = 752
        private const val REQUEST_SEND_POSTCARD = 753
        private const val REQUEST_UPDATE_SETTINGS_ACCESS = 1261
        private const val REQUEST_SEND_IMAGES = 12341
    }

    private var videoCallBtn: MenuItem? = null
    private var audioCallBtn: MenuItem? = null

    /**
     * The isSelected flags on these models pick which messages get forwarded. The name matches the
     * onActivityResult parameter, so that method reaches this list as this.data.
     */
    private var data: List<ChatMessageViewModel> = mutableListOf()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request codes handled by EasyImage
        if (requestCode == 9068 || requestCode == 4972) {
            // This runs before the RESULT_OK check, so EasyImage also sees cancellations.
            EasyImage.handleActivityResult(requestCode, resultCode, data, this, object : DefaultCallback() {
                override fun onImagesPicked(files: MutableList<File>, source: EasyImage.ImageSource?, type: Int) {
                    sendImage(files)
                }

                override fun onCanceled(source: EasyImage.ImageSource?, type: Int) {
                    if (source === EasyImage.ImageSource.CAMERA) {
                        // A canceled camera capture may already have written a photo file, so that
                        // file is deleted.
                        val photoFile = EasyImage.lastlyTakenButCanceledPhoto(this@ChatActivity)
                        photoFile?.delete()
                    }
                }
            })
            return
        }

        // Every request code below acts only on a successful result.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            INTENT_REQUEST_PICK_MEDIA_FOR_IMAGE_MESSAGE ->
                GetFilepathFromUriTask(supportFragmentManager, this, requestCode).execute(data)

            // The picture URI may come back in the intent or not at all. When it is absent, the
            // last camera file is wrapped in a new intent so the same path task handles both
            // cases.
            INTENT_REQUEST_TAKE_MEDIA_FOR_IMAGE_MESSAGE -> {
                var file: File? = null
                var newIntent = data
                if (data != null && data.data != null) {
                    file = File(data.data?.path)
                } else {
                    file = ImageUtils.getLastUsedCameraFile()
                    newIntent = Intent()
                    newIntent.data = Uri.fromFile(file)
                }

                if (file == null) {
                    file = File(newIntent!!.data!!.path)
                }

                // File.length() returns 0 for a missing file, so a missing file passes this check.
                val size = file.length()
                if (size > MAX_ATTACHMENT_SIZE) {
                    Toaster.longToast(getString(R.string.SizeOfAttachmentMoreThan100MB))
                } else {
                    GetFilepathFromUriTask(supportFragmentManager, this, requestCode).execute(newIntent)
                }
            }

            INTENT_REQUEST_LOCATION -> {
                val gmsPlaceName = data?.getStringExtra(GOOGLE_PLACE_NAME)
                val mLocation = data?.getParcelableExtra<Location>(KEY_GOOGLE_PLACE)

                // Nothing is sent when no location came back. The place name may be null.
                if (mLocation != null) {
                    getChat().sendLocationMessage(mLocation, gmsPlaceName)
                    hideAttachmentPanel()
                }
            }

            REQUEST_DOCUMENT_PICK -> {
                if (data != null) {
                    var success = false
                    var isUnknownFormat = true
                    val uri = data.data

                    // Name and size come from the provider's OpenableColumns. If the cursor is
                    // null or empty, fileSize stays 0 and passes the size check, and the name
                    // falls back to a UUID.
                    val returnCursor = contentResolver.query(uri, null, null, null, null, null)
                    var fileSize = 0
                    var fileName: String? = null

                    if (returnCursor != null && returnCursor.moveToFirst()) {
                        fileName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                        fileSize = returnCursor.getInt(returnCursor.getColumnIndex(OpenableColumns.SIZE))
                    }
                    returnCursor?.close()

                    if (fileSize < MAX_ATTACHMENT_SIZE) {
                        // Only the last path segment of the display name is kept, so the copy
                        // always lands directly in the documents folder.
                        fileName = fileName?.let { File(it).name }
                        if (fileName == null || fileName.isEmpty()) {
                            // A UUID name has no extension, so this case always ends as an unknown
                            // format.
                            fileName = UUID.randomUUID().toString()
                        }

                        val root = Environment.getExternalStorageDirectory()
                        val dir = File(root, "HabarMessenger/media/documents")
                        if (!dir.exists()) {
                            dir.mkdirs()
                        }
                        val filePathNew = File(dir, fileName)

                        // A file without an extension is reported as an unknown format
                        if (filePathNew.extension.isNotEmpty()) {
                            isUnknownFormat = false
                            // If a file with this name already exists, it is sent as is and the
                            // stream is not read.
                            if (!filePathNew.exists()) {
                                var inputStream: InputStream? = null
                                var outputStream: OutputStream? = null
                                try {
                                    inputStream = contentResolver.openInputStream(uri)
                                    outputStream = FileOutputStream(filePathNew)

                                    val array = ByteArray(1024)
                                    var length: Int

                                    // Copies in 1 KB chunks until read returns -1. success is set
                                    // only after at least one byte is written, so an empty source
                                    // counts as a failure.
                                    while (inputStream.read(array).apply { length = this } > 0) {
                                        outputStream.write(array, 0, length)
                                        success = true
                                    }
                                } catch (e: Exception) {
                                    // The copy failed; the user is told the file can't be sent
                                } finally {
                                    inputStream?.close()
                                    outputStream?.close()
                                }
                            } else {
                                success = true
                            }
                        }

                        // The outcome is chosen in this order. A copied or existing file is sent.
                        // A name without an extension gives UnknownFileFormat. An extension with a
                        // failed or empty copy gives UnableToSendFile.
                        if (success) {
                            getChat().sendDocumentMessage(filePathNew)
                        } else if (isUnknownFormat) {
                            Toaster.longToast(getString(R.string.UnknownFileFormat))
                        } else {
                            Toaster.longToast(getString(R.string.UnableToSendFile))
                        }
                    } else {
                        Toaster.longToast(getString(R.string.SizeOfAttachmentMoreThan100MB))
                    }

                    // The panel is hidden on every outcome, including the size rejection.
                    hideAttachmentPanel()
                }
            }

            REQUEST_FORWARD_MESSAGES -> {
                val items = data?.getParcelableExtra<SelectedItems>(EXTRA_QB_USERS)

                if (items != null) {
                    val extras = PersistableBundleCompat()
                    // The job gets the target chat ids, the selected message ids newest first, and
                    // the target user ids. The resend runs in a background job started now, not on
                    // this screen.
                    extras.putStringArray(ResendMessageListJob.ARG_DIALOG_IDS, items.chatModelIds.toTypedArray())
                    extras.putStringArray(ResendMessageListJob.ARG_MESSAGE_IDS,
                            this.data.filter { it.isSelected }
                                    .sortedByDescending { it.message.dateSent }
                                    .map { it.message.id }
                                    .toTypedArray())
                    extras.putIntArray(ResendMessageListJob.ARG_USER_IDS, items.userModelIds.toIntArray())
                    JobRequest.Builder(ResendMessageListJob.TAG)
                            .setExtras(extras)
                            .startNow()
                            .build()
                            .schedule()

                    hideSelectedToolbar()
                }
            }

            REQUEST_UPDATE_SETTINGS_ACCESS -> {
                val extras = data?.extras

                if (extras != null) {
                    val locationSharingState = extras.getSerializable(ARG_STATE) as LocationSharingState
                    val userId = extras.getInt(ARG_USER, -1)
                    val chatModelId = extras.getString(ARG_CHAT)
                    val message = extras.getString(ARG_MESSAGE)

                    // A private chat returns a user id and a group chat returns a chat id,
                    // matching the extras set in the menu_location branch. -1 means no user id
                    // came back.
                    if (userId != -1) {
                        getChat().onSettingsAccessSelected(locationSharingState, userId, message)
                    } else if (chatModelId != null) {
                        getChat().onSettingsAccessSelected(locationSharingState, chatModelId, message)
                    }
                }
            }

            REQUEST_SEND_IMAGES -> {
                // Each image is copied into the images media folder under its own name. The picked
                // file is then deleted and the copy is sent with its caption.
                data?.getParcelableArrayListExtra<ImageFileViewModel>(KEY_FILES)?.forEach { model ->
                    val dir = File(Environment.getExternalStorageDirectory(), FileUtils.getMediaDirByType("IMAGES"))
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    val newFile = File(dir, model.file.name)
                    newFile.createNewFile()
                    FileUtils.copy(model.file, newFile)
                    model.file.delete()
                    getChat().sendImageMessage(newFile, model.text)
                    hideAttachmentPanel()
                }
            }

            REQUEST_SEND_POSTCARD -> {
                // Runs 300 ms later on the handler of the current thread. The panel is hidden even
                // when no message came back.
                Handler().postDelayed({
                    val messageModel = data?.extras?.getParcelable<MessageModel>(KEY_SENDED_MESSAGE)
                    if (messageModel != null) {
                        getChat().showPostcardMessage(messageModel)
                    }
                    hideAttachmentPanel()
                }, 300)
            }

            REQUEST_UPDATE_DIALOG ->
                requestUpdateDialog(data?.getSerializableExtra(EXTRA_QB_USERS) as ArrayList<QBUser>? ?: arrayListOf())
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(KEY_DIALOG_ID, getChatModel().chatId)
        outState.putParcelable(KEY_CHAT, getChatModel())
        super.onSaveInstanceState(outState)
    }

    override fun onBackPressed() {
        // Back closes one layer at a time: the custom keyboard first, then the selection toolbar,
        // then the voice recorder. Only when none is visible does it release the chat, send the
        // dialog id and exit.
        when {
            findViewById<HabarKeyboardView>(R.id.keyboardView).visibility == View.VISIBLE ->
                findViewById<HabarKeyboardView>(R.id.keyboardView).makeGone()

            findViewById<AppBarLayout>(R.id.activity_chat_container_toolbar_select).visibility == View.VISIBLE -> hideSelectedToolbar()

            findViewById<VoiceRecorderView>(R.id.voiceRecorderPanel).visibility == View.VISIBLE -> hideVoiceRecorderPanel()

            else -> {
                releaseChat()
                sendDialogId()
                exit()
            }
        }
    }

    override fun onSessionCreated(success: Boolean) {
        // The chat is initialised whether or not the session succeeded.
        initChat()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.chat, menu)

        videoCallBtn = menu?.findItem(R.id.menu_chat_video_call)
        audioCallBtn = menu?.findItem(R.id.menu_chat_audio_call)
        // Keyboard state is restored once the menu has been inflated.
        restoreKeyboard()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?) = when (item?.itemId) {
        R.id.menu_chat_video_call -> {
            // Without connectivity the call is skipped, but the click is still consumed.
            if (NetworkConnectivityManager.isConnected()) {
                onVideoClick()
            }
            true
        }

        R.id.menu_chat_audio_call -> {
            if (NetworkConnectivityManager.isConnected()) {
                onAudioClick()
            }
            true
        }

        // Consumes the click with no action here.
        R.id.menu_chat_attach -> true

        android.R.id.home -> {
            finish()
            true
        }

        R.id.menu_location -> {
            // occupantsLocationAvailable is a nullable Boolean. true opens the occupants'
            // locations, false opens the access settings, and null does nothing.
            if (getChat().occupantsLocationAvailable == true) {
                startActivity<UsersLocationActivity>(KEY_USERS_IDS to getQbChat().occupants)
            } else if (getChat().occupantsLocationAvailable == false) {
                if (getChatModel().type == QBDialogType.PRIVATE.code) {
                    // In a private chat, the target is the first occupant other than the current
                    // user.
                    startActivityForResult(Intent(this, ChatSettingsAccessListActivity::class.java)
                            .putExtra(ARG_USER, QbDialogUtils.getOccupantsWithoutMe(getChatModel()).first()),
                            REQUEST_UPDATE_SETTINGS_ACCESS)
                } else {
                   startActivityForResult(Intent(this, ChatSettingsAccessListActivity::class.java)
                                                  .putExtra(ARG_CHAT, getQbChat().dialogId),
                            REQUEST_UPDATE_SETTINGS_ACCESS)
                }
            }
            true
        }

        R.id.menu_chat_clean -> {
            val cleanDialog = DialogUtils.createChatCleanDialog(this)
            cleanDialog.show()

            // Logged when clearing starts, before the result is known.
            AnalyticsService.logClearingChats(listOf(getChatModel()))

            // An emitted item only closes the dialog. The local chat is cleared only on
            // completion.
            getChat().clearChatHistory()
                    .applySchedulers()
                    .subscribe({ _ -> cleanDialog.dismiss() }, Action0 {
                        getChat().clearChat()
                        cleanDialog.dismiss()
                    })
            true
        }

        else -> super.onOptionsItemSelected(item)
    }

    override fun onStickerClick(sticker: Sticker) {
        getChat().sendStickerMessage(sticker)
    }
}
