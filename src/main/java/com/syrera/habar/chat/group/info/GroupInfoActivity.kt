/*
 * Shows and edits one group chat that the launching intent supplies: its photo, name, member list
 * and mute switch, plus clearing its history and leaving it. onCreate calls initUI once, and
 * initUI wires every view. Most actions start an Rx call through ChatHelper, UserHelper or the
 * interactor, show a progress or clean dialog, and update views when the call returns. The chat
 * property is the shared state: it is read from the extras, replaced after a member update, and
 * looked up again by id in onStop so a ChatUpdated event can be posted. A photo change takes three
 * trips through onActivityResult, from camera or gallery pick to crop to upload, and then the
 * avatar is updated.
 */
package com.syrera.habar.chat.group.info

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.text.InputType
import android.view.View
import android.widget.ImageView

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.syrera.habar.R
import com.syrera.habar.chat.SelectUsersActivity
import com.syrera.habar.chat.interactors.GroupInfoInteractor
import com.syrera.habar.chat.interactors.GroupInfoInteractorImpl
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.Contact
import com.syrera.habar.database.UserHelper
import com.syrera.habar.database.UserModel
import com.syrera.habar.database.repositories.MessageRepositoryImpl
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.events.ChatUpdated
import com.syrera.habar.extensions.BundleExtractorDelegate
import com.syrera.habar.extensions.Crop
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.home.HomeActivity
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.Toaster
import com.syrera.habar.utils.qb.QbDialogUtils
import com.syrera.habar.utils.ui.DialogUtils
import com.syrera.habar.utils.ui.ProgressDialogFragment
import com.pixplicity.easyprefs.library.Prefs
import com.quickblox.chat.request.QBDialogRequestBuilder
import com.quickblox.content.QBContent
import com.quickblox.content.model.QBFile
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.yalantis.ucrop.UCrop

import java.io.File

import kotlin.reflect.KProperty

import kotlinx.android.synthetic.main.activity_group_info.*

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.onClick
import org.jetbrains.anko.padding

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

class GroupInfoActivity: AppCompatActivity() {
    /**
     * Backed by MessageRepositoryImpl; in this activity it is used only to clear the chat's
     * history.
     */
    internal val groupInfoInteractor: GroupInfoInteractor = GroupInfoInteractorImpl(MessageRepositoryImpl())
    private lateinit var adapter: UsersAdapter
    /**
     * Passed to SelectUsersActivity and matched in onActivityResult to tell the member-selection
     * result apart from the crop and picker results.
     */
    private val REQUEST_CODE_CONTACTS = 1241

    // Read from the launching intent's extras; fails if missing or of another type
    internal var chat: ChatModel by BundleExtractorDelegate { thisRef: Activity, _: KProperty<*> ->
        val key = "KEY_CHAT"
        val value = thisRef.intent?.extras?.get(key)
        // A value of the wrong type raises a ClassCastException that names the key. A missing
        // value passes this check and fails on the non-null cast below.
        if (value != null && value !is ChatModel) {
            throw ClassCastException("Property for $key has different class type")
        }
        value as ChatModel
    }

    /**
     * Holds the ids of muted chats. It is a mutable copy of the stored set, built lazily on first
     * access in initUI, and the mute switch writes it back.
     */
    private val settings: MutableSet<String> by lazy { HashSet(Prefs.getStringSet("KEY_CHAT_MUTE_SETTINGS", HashSet())) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_group_info)
        initUI()
    }

    private fun initUI() {
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener { finish() }

        // The error drawable appears when the photo fails to load. Only a real bitmap drops the
        // padding and switches to center crop so it fills the view.
        Glide.with(this).load(chat.photo)
                .asBitmap()
                .error(R.drawable.ic_group_info_avatar)
                .into(object : BitmapImageViewTarget(ivPhoto) {
            override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                ivPhoto.setImageBitmap(resource)
                ivPhoto.padding = 0
                ivPhoto.scaleType = ImageView.ScaleType.CENTER_CROP
                super.onResourceReady(resource, glideAnimation)
            }
        })

        tvGroupName.text = QbDialogUtils.getDialogName(chat)
        tvCreator.visibility = View.GONE
        tvCreatedAt.visibility = View.GONE
        tvCount.text = getString(R.string.GroupContactsCount, chat.occupants.size)
        // The checked state is set before the listener is attached, so showing the current state
        // does not fire the listener or log a mute event.
        sNotDisturb.isChecked = settings.contains(chat.chatId)
        sNotDisturb.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                settings.add(chat.chatId)
                AnalyticsService.logMuteChats(listOf(chat), true)
            }
            else {
                settings.remove(chat.chatId)
                AnalyticsService.logMuteChats(listOf(chat), false)
            }
            // The whole set is saved again on every toggle, as a fresh HashSet copy.
            Prefs.putStringSet("KEY_CHAT_MUTE_SETTINGS", HashSet(settings))
        }

        rvUsers.layoutManager = LinearLayoutManager(this)
        adapter = UsersAdapter(this) {

        }
        rvUsers.adapter = adapter
        // Occupant ids are resolved to users and handed to the adapter. On failure the list stays
        // as it is and the error is only printed.
        UserHelper.getUsersByIdsAsObservable(chat.occupants).subscribe({
            adapter.animateTo(it)
        }, {
            it.printStackTrace()
        })

        tvClearChat.onClick {
            MaterialDialog.Builder(this)
                    .content(R.string.ButtonClearChat)
                    .positiveText(getString(R.string.ButtonYes))
                    .negativeText(getString(R.string.ButtonNo))
                    .onPositive { _, _ ->
                        AnalyticsService.logClearingChats(listOf(chat))
                        // Both the success and the error branch dismiss this dialog, so it stays
                        // up until clearChat finishes.
                        val cleanDialog = DialogUtils.createChatCleanDialog(this@GroupInfoActivity)
                        cleanDialog.show()
                        groupInfoInteractor.clearChat(chat.chatId)
                                .applySchedulers()
                                .subscribe({
                                    Toaster.shortToast(R.string.ClearHistorySuccess)
                                    cleanDialog.dismiss()
                                }, {
                                    Toaster.shortToast(R.string.Errors)
                                    cleanDialog.dismiss()
                                })
                    }
                    .onNegative { dialog, _ -> dialog.dismiss() }
                    .build().show()
        }

        tvExitChat.onClick {
            ProgressDialogFragment.show(supportFragmentManager)
            ChatHelper.deleteDialog(chat)
                    .applySchedulers()
                    .subscribe({
                        ProgressDialogFragment.hide(supportFragmentManager);
                        // After the chat is deleted, HomeActivity is brought up with CLEAR_TOP, so
                        // activities stacked above it in its task are finished.
                        val intent = Intent(this@GroupInfoActivity, HomeActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                        startActivity(intent)
                    }, {
                        Toaster.shortToast(it.message)
                        ProgressDialogFragment.hide(supportFragmentManager);
                    })
        }

        ivPhoto.onClick {
            MaterialDialog.Builder(this)
                    .items(R.array.avatar_items)
                    .itemsCallback { dialog, itemView, position, text ->
                        when (position) {
                            // Positions follow the order of avatar_items, and any other position
                            // does nothing. The picked image arrives through the EasyImage branch
                            // of onActivityResult.
                            0 -> EasyImage.openCamera(this, 0)
                            1 -> EasyImage.openGallery(this, 0)
                        }
                    }
                    .show()
        }

        ivEdit.onClick {
            MaterialDialog.Builder(this)
                    .title(R.string.ChatName)
                    .inputType(InputType.TYPE_CLASS_TEXT)
                    .input(getString(R.string.ChatName),
                            chat.name,
                            MaterialDialog.InputCallback { dialog, input ->
                                ProgressDialogFragment.show(supportFragmentManager)
                                // The input starts with the current name. On success the header
                                // shows the name from the returned model, not the typed text.
                                ChatHelper.updateGroupChatDialogName(chat, input.toString())
                                        .subscribe({
                                            tvGroupName.text = it.name
                                            ProgressDialogFragment.hide(supportFragmentManager)
                                        }, {
                                            ProgressDialogFragment.hide(supportFragmentManager)
                                            it.printStackTrace()
                                            Toaster.shortToast(it.message)
                                        })
                            })
                    .build().show()
        }

        tvAdd.onClick {
            // The selection comes back through onActivityResult with REQUEST_CODE_CONTACTS and may
            // hold Contact entries, UserModel entries or both.
            SelectUsersActivity.startForResult(this, null, REQUEST_CODE_CONTACTS, chat)
        }
    }

    /**
     * Three cases are handled: a member selection, a finished crop, and everything else, which
     * goes to EasyImage as a possible camera or gallery result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_CONTACTS && resultCode == Activity.RESULT_OK) {
            ProgressDialogFragment.show(supportFragmentManager)
            // Each contact is resolved to a stored user through its qbUserId, and contacts with no
            // stored user are dropped. A missing extra gives an empty array.
            val contactsIds = data?.getParcelableArrayListExtra<Contact>("KEY_CONTACTS")
                    ?.mapNotNull {
                        UserHelper.getUserById(it.qbUserId)
                    }?.toTypedArray()
                    ?: emptyArray()

            val usersIds = data?.getParcelableArrayListExtra<UserModel>("KEY_USERS")
                    ?.mapNotNull {
                        UserHelper.getUserById(it.id)
                    }?.toTypedArray()
                    ?: emptyArray()

            val allUsers = listOfNotNull(*contactsIds, *usersIds)

            // Occupants no longer selected get pulled, newly selected users get pushed
            val removedIds = ArrayList(chat.occupants)
            val newIds = arrayListOf<Int?>(*allUsers.map { it.id }.toTypedArray())

            // Worked example: occupants [1,2,3], current user 1, selection [3,4]. removedIds goes
            // [1,2,3] → [1,2] → [2], and newIds goes [3,4] → [4], so 4 is pushed and 2 is pulled.
            allUsers.forEach { removedIds.removeAll { id ->
                id == it.id
            } }
            // The current user's id is neither pushed nor pulled: the selection never holds it.
            newIds.removeAll { it == SharedPrefsHelper.getInstance().qbUserId }
            removedIds.remove(SharedPrefsHelper.getInstance().qbUserId)
            chat.occupants.forEach {
                newIds.removeAll { id ->
                    id == it
                }
            }

            val builder = QBDialogRequestBuilder()
            newIds.forEach {
                // A null id is sent as -1.
                builder.addRule("occupants_ids", "push_all", it ?: -1)
            }
            removedIds.forEach {
                builder.addRule("occupants_ids", "pull_all", it)
            }

            // On success the returned model replaces chat, so the next diff and onStop work from
            // the updated occupants. The progress dialog is hidden as soon as the member list
            // reload starts, not when it finishes.
            ChatHelper.updateGroupChatDialogOccupants(chat, builder).subscribe({
                chat = it
                UserHelper.getUsersByIdsAsObservable(it.occupants).subscribe({
                    adapter.animateTo(it)
                }, {
                    it.printStackTrace()
                })
                ProgressDialogFragment.hide(supportFragmentManager);
            }, {
                ProgressDialogFragment.hide(supportFragmentManager);
                it.printStackTrace()
                Toaster.shortToast(it.message)
            });
        }

        else if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // The cropped file is uploaded and also shown right away from local storage. Once
                // the upload and avatar update succeed, onImagePicked reloads the photo from the
                // server.
                val path = UCrop.getOutput(data)?.path
                val croppedFile = File(path)
                onImagePicked(croppedFile)
                Glide.with(this)
                        .load(croppedFile)
                        .into(ivPhoto)
                ivPhoto.padding = 0
                ivPhoto.scaleType = ImageView.ScaleType.CENTER_CROP
            }

        } else {
            // Only the first picked file is used. Crop sends its result back under
            // UCrop.REQUEST_CROP, which lands in the branch above.
            EasyImage.handleActivityResult(requestCode, resultCode, data, this, object : DefaultCallback() {
                override fun onImagesPicked(imageFiles: List<File>, source: EasyImage.ImageSource?, type: Int) {
                    val inputUri: Uri = Uri.fromFile(imageFiles.first())
                    Crop.startCrop(inputUri, this@GroupInfoActivity)
                }
            })
        }
    }

    private fun onImagePicked(file: File) {
        ProgressDialogFragment.show(supportFragmentManager)
        // The file is uploaded as public, so its publicUrl can be stored as the dialog's photo.
        QBContent.uploadFileTask(file, true, "")
                .performAsync(object : QBEntityCallback<QBFile> {
                    override fun onSuccess(qbFileAvatar: QBFile, bundle: Bundle?) {
                        // A fresh request builder carries only the new photo URL, and the view
                        // then reloads from the photo in the returned model.
                        ChatHelper.updateGroupChatDialogAvatar(chat, qbFileAvatar.publicUrl, QBDialogRequestBuilder()).subscribe({
                            Glide.with(this@GroupInfoActivity).load(it.photo)
                                    .asBitmap()
                                    .error(R.drawable.ic_group_info_avatar)
                                    .into(object : BitmapImageViewTarget(ivPhoto) {
                                        override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                                            ivPhoto.setImageBitmap(resource)
                                            ivPhoto.padding = 0
                                            ivPhoto.scaleType = ImageView.ScaleType.CENTER_CROP
                                            super.onResourceReady(resource, glideAnimation)
                                        }
                                    })
                            ProgressDialogFragment.hide(supportFragmentManager);
                        }, {
                            ProgressDialogFragment.hide(supportFragmentManager);
                            it.printStackTrace()
                            Toaster.shortToast(it.message)
                        })
                    }

                    // An upload failure only hides the progress dialog and shows no toast, unlike
                    // a failed avatar update.
                    override fun onError(e: QBResponseException) {
                        e.printStackTrace()
                        ProgressDialogFragment.hide(supportFragmentManager)
                    }
                })
    }

    override fun onStop() {
        // The chat is re-read by id, so listeners receive the stored state with every change made
        // here. If it is not found, no event is posted.
        ChatHelper.getChatById(chat.chatId)?.let { EventBus.getDefault().post(ChatUpdated(it)) }
        super.onStop()
    }
}
