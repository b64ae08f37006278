/*
 * Hosts every settings page in one fragment container, swapping sub-pages when child fragments
 * call back through the listener interfaces, and keeps the action bar title in step with the back
 * stack. Changing the avatar runs as a chain: a camera or gallery pick through EasyImage, a crop
 * returned to onActivityResult, an upload of the full file, then an upload of a 64x64 thumbnail,
 * then a save of both URLs to the local user model and to the QuickBlox user's customData. A
 * progress dialog spans that chain, and whichever step ends it hides the dialog. Signing off tears
 * down calls and chat before asking the server to sign the user out.
 */
package com.syrera.habar.settings

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.util.Log
import android.view.MenuItem
import android.widget.FrameLayout
import com.afollestad.materialdialogs.MaterialDialog
import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.base.BaseActivity
import com.syrera.habar.database.UserHelper
import com.syrera.habar.database.UserInfo
import com.syrera.habar.database.UserModel
import com.syrera.habar.events.OnImageUpdated
import com.syrera.habar.extensions.Crop
import com.syrera.habar.extensions.toJson
import com.syrera.habar.koran.mvp.view.SuraActivity
import com.syrera.habar.location.user_settings.UserSettingLocationActivity
import com.syrera.habar.register.SelectLangFragment
import com.syrera.habar.services.CallService
import com.syrera.habar.settings.chat.SettingsChatsFragment
import com.syrera.habar.settings.data_restriction.SettingsDataRestrictionFragment
import com.syrera.habar.settings.koran.view.SettingsKoranFragment
import com.syrera.habar.settings.namaz.SettingsNamazCallbackListener
import com.syrera.habar.settings.namaz.SettingsNamazFragment
import com.syrera.habar.settings.namaz.SettingsNamazOffsetsCallback
import com.syrera.habar.settings.namaz.SettingsNamazOffsetsFragment
import com.syrera.habar.utils.HabarUtils
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.extensions.toFile
import com.syrera.habar.utils.qb.callback.QBEntityCallbackImpl
import com.syrera.habar.utils.ui.ProgressDialogFragment
import com.pixplicity.easyprefs.library.Prefs
import com.quickblox.chat.QBChatService
import com.quickblox.content.QBContent
import com.quickblox.content.model.QBFile
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import com.quickblox.videochat.webrtc.QBRTCClient
import com.yalantis.ucrop.UCrop
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

class SettingsActivity : BaseActivity(),
        SettingsChatsFragment.SettingsChatCallbackListener,
        SettingsMainListener, SettingsNamazCallbackListener, SettingsNamazOffsetsCallback {


    companion object {
        /**
         * Intent extra key; when it is true, onCreate opens the Koran settings page straight away.
         */
        val KEY_OPEN_ON_KORAN = "KEY_OPEN_ON_KORAN"
        val TAG = "#HABAR ${SettingsActivity::class.java.simpleName}"

        /**
         * Uses request code 1, so the result comes back to the calling SuraActivity's
         * onActivityResult.
         */
        fun startActivityOnKoran(activity: SuraActivity){
            Log.d(TAG, "start activity on koran")
            val intent = Intent(activity, SettingsActivity::class.java)
            intent.putExtra(SettingsActivity.KEY_OPEN_ON_KORAN, true)
            activity.startActivityForResult(intent, 1)
        }

    }

    override fun getResId(): Int = R.layout.activity_settings

    private val settingsNamazFragment = SettingsNamazFragment.newInstance()

    override fun initViews() {
        supportFragmentManager.addOnBackStackChangedListener(object: FragmentManager.OnBackStackChangedListener{
            override fun onBackStackChanged() {
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        supportActionBar?.title = getString(R.string.SettingsTitle)

        // On recreation the fragment manager restores the pages itself, so adding the main
        // fragment again would stack a second copy; the Koran extra is also not reapplied.
        if (savedInstanceState != null) return
        // The main page is added without a back stack entry, so the back stack count is 0 while it
        // shows and rises by one for each sub-page.
        supportFragmentManager.beginTransaction()
                .add(R.id.fragment, SettingsActivityFragment.newInstance())
                .commit()

        intent?.let {
            val extras = intent.extras
            if (extras != null) {
                // getBoolean returns false when the key is absent.
                val fromKoran = extras.getBoolean(KEY_OPEN_ON_KORAN)
                if (fromKoran) {
                    // Pushes the Koran page onto the back stack above the main page, so back
                    // returns to the main list instead of closing the activity.
                    onKoranSettingsClick()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Crop results arrive here, and every other request code goes to EasyImage, which invokes
        // onImagesPicked only for its own pick results.
        if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            data?.let {
                val resultUri = UCrop.getOutput(it)
                onImagePicked(File(resultUri!!.path))
            }
        } else {
            EasyImage.handleActivityResult(requestCode, resultCode, data, this, object : DefaultCallback() {
                override fun onImagesPicked(imageFiles: List<File>, source: EasyImage.ImageSource?, type: Int) {
                    // Only the first picked image is cropped; first() throws if the list is empty.
                    imageFiles.first().let {
                        val sourceUri = Uri.fromFile(it)
                        Crop.startCrop(sourceUri, this@SettingsActivity)
                    }

                }
            })
        }
    }

    override fun onBackPressed() {
        // Example: main, then Namaz (1 entry), then offsets (2): back pops to 1 and leaves the
        // title alone, because the offsets page never changed it. With 3 entries the title is set
        // to SettingsNamaz before the pop leaves 2.
        if (supportFragmentManager.backStackEntryCount > 1) {
            if (supportFragmentManager.backStackEntryCount === 3) {
                supportActionBar?.title  = getString(R.string.SettingsNamaz)
            }
            supportFragmentManager.popBackStack()
        } else {
            // With one entry the default handling pops that sub-page, and with none it finishes
            // the activity; in both cases the title returns to the root title.
            super.onBackPressed()
            supportActionBar?.title = getString(R.string.SettingsTitle)
        }
    }


    /**
     * Navigation to sub pages
     */
    override fun onNotificationsClick() {
        // Each sub-page follows the same pattern: set the title, then replace the visible page and
        // record it on the back stack so back restores the previous page.
        supportActionBar?.title= getString(R.string.SettingsSectionNotifications)
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment, SettingsNotificationsFragment.newInstance())
                .addToBackStack(null).commit()
    }

    override fun onChatSettingsClick() {
        supportActionBar?.title= getString(R.string.PageNameHabar)
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment, SettingsChatsFragment.newInstance())
                .addToBackStack(null).commit()
    }

    override fun onNamazSettingsClick() {
        supportActionBar?.title = getString(R.string.SettingsNamaz)
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment, SettingsNamazFragment.newInstance())
                .addToBackStack(null).commit()
    }

    override fun onKoranSettingsClick() {
        supportActionBar?.title= getString(R.string.ProfileKoran)
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment, SettingsKoranFragment.newInstance())
                .addToBackStack(null).commit()
    }

    override fun onKeyboardSettingsClick() {
        supportActionBar?.title = getString(R.string.SettingsSectionKeyboardLanguages)
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment, SelectLangFragment.newInstance())
                .addToBackStack(null).commit()
    }

    override fun onDataRestrictionClick() {
        supportActionBar?.title = getString(R.string.SettingsDataLimitTitle)
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment, SettingsDataRestrictionFragment.newInstance())
                .addToBackStack(null).commit()
    }

    override fun onSignOffClick() {
        // Nothing is torn down unless the user confirms.
        MaterialDialog.Builder(this)
                .content(getString(R.string.SignOffConfirmationMessage))
                .positiveText(R.string.ButtonOk)
                .negativeText(R.string.ButtonCancel)
                .onPositive { _, _ ->
                    stopService(Intent(this, CallService::class.java))
                    // The call service, WebRTC client and chat service are destroyed before the
                    // server sign-out request, whatever its outcome.
                    QBRTCClient.getInstance(applicationContext)?.destroy()
                    QBChatService.getInstance()?.destroy()
                    HabarApp.getInstance().qbResRequestExecutor.signOutUser(object :
                            QBEntityCallbackImpl<Void?>() {
                        // Local logout and RESULT_OK happen only after the server confirms the
                        // sign-out.
                        override fun onSuccess(result: Void?, params: Bundle) {
                            HabarUtils.logout()
                            setResult(Activity.RESULT_OK, null)
                            finish()
                        }

                        override fun onError(e: QBResponseException) {
                            // On failure the activity stays open and shows a network error
                            // anchored to the fragment container.
                            showSnackbarError(findViewById<FrameLayout>(R.id.fragment), R.string.NetNotReachableError)
                        }
                    })
                }.show()
    }

    override fun onAvatarClick() {
        // Positions 0 and 1 follow the order of the avatar_items array; any other position does
        // nothing.
        MaterialDialog.Builder(this).items(R.array.avatar_items).itemsCallback { _, _, position, _ ->
            when (position) {
                0 -> EasyImage.openCamera(this, 0)
                1 -> EasyImage.openGallery(this, 0)
            }
        }.show()
    }


    override fun onLocationSettingsClick() {
        // Opens a separate activity, so it adds no entry to this back stack and leaves the title
        // unchanged.
        startActivity<UserSettingLocationActivity>()
    }


    /**
     * Upload largeAvatar to quickblox, then image will be uploaded as thumbnail
     */

    private fun onImagePicked(file: File) {
        // The dialog shown here is hidden by the step that ends the chain: an upload error, an
        // IOException, a failed local save, or either updateUser callback.
        ProgressDialogFragment.show(supportFragmentManager)
        QBContent.uploadFileTask(file, true, "").performAsync(object : QBEntityCallback<QBFile> {
            override fun onSuccess(qbFileAvatar: QBFile, bundle: Bundle?) {
                // The full-size upload has to finish first, because its QBFile is carried through
                // to save.
                uploadAvatar(file, qbFileAvatar)
            }

            override fun onError(e: QBResponseException) {
                e.printStackTrace()
                ProgressDialogFragment.hide(supportFragmentManager)
            }
        })
    }

    fun uploadAvatar(file: File, qbFileAvatar: QBFile) {
        // The image is scaled to exactly 64x64 without filtering, so the aspect ratio is not kept;
        // a 1080x720 crop also becomes 64x64.
        val myBitmap = BitmapFactory.decodeFile(file.path)
        val scaledBitmap = Bitmap.createScaledBitmap(myBitmap, 64, 64, false)
        try {
            // The try block catches the IOException that toFile can raise. If the thumbnail upload
            // fails, the avatar is still saved with a null thumbnail.
            QBContent.uploadFileTask(scaledBitmap.toFile(), true, "").performAsync(object : QBEntityCallback<QBFile> {
                override fun onSuccess(qbFileThumbnail: QBFile, bundle: Bundle?) {
                    save(qbFileAvatar, qbFileThumbnail)
                }

                override fun onError(e: QBResponseException) {
                    save(qbFileAvatar, null)
                }
            })

        } catch (e: IOException) {
            e.printStackTrace()
            ProgressDialogFragment.hide(supportFragmentManager)
        }
    }


    @SuppressLint("SimpleDateFormat")
    private fun save(qbFileAvatar: QBFile, qbFileThumbnail: QBFile?) {
        val currentUser = SharedPrefsHelper.getInstance().qbUser
        val qbCurrentUser = QBUser()
        // The timestamp uses the default locale and includes the time zone. It is both stored in
        // Prefs and sent inside customData.
        val date = SimpleDateFormat("dd-MM-yyyy HH:mm:ss z", Locale.getDefault()).format(Date())
        Prefs.putString("lastUserUpdate", date)
        // The first !! fails if no user is stored in the shared prefs, and a null id is rejected
        // explicitly.
        qbCurrentUser.id = currentUser!!.id ?: throw NullPointerException()
        // The user's customData is replaced with JSON holding both URLs and the date; the
        // thumbnail URL may be null.
        qbCurrentUser.customData = UserInfo(qbFileAvatar.publicUrl, qbFileThumbnail?.publicUrl, date).toJson()
        // The server update runs after the local model, if any, is saved; without one it runs at once.
        UserHelper.getUserModelById(currentUser.id)?.let {
            it.avatarUrl = qbFileAvatar.publicUrl
            it.thumbnailUrl = qbFileThumbnail?.publicUrl
            // If the local save fails, the dialog closes and the server is never updated.
            UserHelper.save(it).subscribe({ updateUser(qbCurrentUser, it) }, { ProgressDialogFragment.hide(supportFragmentManager) })
        } ?: updateUser(qbCurrentUser, null)
    }

    /**
     * currentUser is null when no local model exists for this id; the server update still runs in
     * that case.
     */
    private fun updateUser(qbCurrentUser: QBUser, currentUser: UserModel?) {
        QBUsers.updateUser(qbCurrentUser).performAsync(object : QBEntityCallback<QBUser> {
            override fun onSuccess(qbUser: QBUser, bundle: Bundle?) {
                // Listeners are told about the new image only after the server accepts the update,
                // and only when a local model was saved.
                currentUser?.let { EventBus.getDefault().post(OnImageUpdated(it)) }
                ProgressDialogFragment.hide(supportFragmentManager)
            }

            override fun onError(e: QBResponseException) {
                e.printStackTrace()
                ProgressDialogFragment.hide(supportFragmentManager)
            }
        })
    }

    /**
     * Namaz preferences listener
     */
    override fun openOffsetsPage() {
        // The offsets page is added rather than replacing the Namaz page, so the Namaz fragment
        // stays in the manager beneath it and onBackFromNamazOffsets can find it.
        supportFragmentManager.beginTransaction().add(R.id.fragment, SettingsNamazOffsetsFragment.newInstance())
                .addToBackStack(null).commit()
    }

    override fun onBackFromNamazOffsets() {
        // Refreshes the captions of any Namaz pages still held by the fragment manager, so they
        // show the offsets just edited.
        supportFragmentManager.fragments.filterIsInstance<SettingsNamazFragment>().forEach { it.initCaptions() }
    }


}
