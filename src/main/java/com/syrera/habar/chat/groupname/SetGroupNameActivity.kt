/*
 * Collects a name and an optional avatar for a new group chat, then hands both back to the caller
 * as an activity result. The contacts come from the launching intent, the signed-in user is
 * removed, and the rest are shown in a four-column grid. Tapping the avatar opens the camera or
 * gallery, and the chosen image is cropped, shown, and uploaded to QuickBlox content storage. The
 * upload's public URL is kept in avatar until the create button returns it along with the name.
 */
package com.syrera.habar.chat.groupname

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.GridLayoutManager
import android.widget.ImageView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.syrera.habar.R
import com.syrera.habar.chat.adapter.SelectedAdapter
import com.syrera.habar.database.Contact
import com.syrera.habar.database.SelectContactViewModel
import com.syrera.habar.extensions.BundleExtractorDelegate
import com.syrera.habar.extensions.Crop
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.ui.ProgressDialogFragment
import com.afollestad.materialdialogs.MaterialDialog
import com.quickblox.content.QBContent
import com.quickblox.content.model.QBFile
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.yalantis.ucrop.UCrop

import java.io.File

import kotlin.reflect.KProperty

import kotlinx.android.synthetic.main.activity_set_group_name.*

import org.jetbrains.anko.onClick
import org.jetbrains.anko.padding

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

class SetGroupNameActivity : AppCompatActivity() {

    // Contacts passed in the launching intent under "KEY_CONTACTS", empty list when absent
    @Suppress("UNCHECKED_CAST")
    val users: ArrayList<Contact> by BundleExtractorDelegate { thisRef: Activity, property: KProperty<*> ->
        val key = "KEY_CONTACTS"
        // A missing intent, extras or key gives a new empty list, so the screen shows zero
        // contacts instead of failing.
        val value: Any = thisRef.intent?.extras?.get(key) ?: ArrayList<Contact>()
        // Only the container type is checked; element types are erased at runtime, so the cast
        // below cannot verify that the items are Contact.
        if (value !is ArrayList<*>) {
            throw ClassCastException("Property for $key has different class type")
        }
        value as ArrayList<Contact>
    }
    lateinit var adapter: SelectedAdapter
    /**
     * Stays null until an upload succeeds, so a result sent before that carries no avatar URL.
     */
    var avatar: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_group_name)

        // Drops the current user by QuickBlox id before the count and grid are built; the !!
        // throws if no user is stored in prefs.
        users.removeAll { it.qbUserId == SharedPrefsHelper.getInstance().qbUser!!.id }
        initViews()
    }

    private fun initViews() {
        // The count is taken after that removal, so four contacts including yourself show as 3.
        tvCount.text = getString(R.string.ContactsCount, users.count())

        supportActionBar?.setTitle(R.string.CreateGroupChatAlertTitle)

        adapter = SelectedAdapter(this, {}, false)
        rvUsers.layoutManager = GridLayoutManager(this, 4)
        rvUsers.adapter = adapter
        adapter.animateTo(users.map { SelectContactViewModel(it) })

        fabCreate.onClick {
            // Blank or whitespace-only names show the error and keep the screen open.
            if (tietGroupName.text.isNullOrBlank()) {
                tietGroupName!!.error = getString(R.string.RequiredField)
            } else {
                closeActivity()
            }
        }

        rivAvatar.onClick {
            MaterialDialog.Builder(this@SetGroupNameActivity)
                    .items(R.array.avatar_items)
                    .itemsCallback { _, _, i, _ ->
                        if (i == 0) EasyImage.openCamera(this@SetGroupNameActivity, 0)
                        if (i == 1) EasyImage.openGallery(this@SetGroupNameActivity, 0)
                    }
                    .show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A finished crop is uploaded and previewed. Any other result goes to EasyImage, which
        // starts cropping on the first picked file, and the crop then returns here with
        // REQUEST_CROP.
        if (requestCode == UCrop.REQUEST_CROP && resultCode == Activity.RESULT_OK) {
            data?.let {
                val file = File(UCrop.getOutput(data)?.path)
                onImagePicked(file)
                // The preview appears at once, whatever the upload's outcome.
                Glide.with(this).load(file).into(rivAvatar)
                rivAvatar.padding = 0
                rivAvatar.scaleType = ImageView.ScaleType.CENTER_CROP
            }
        } else {
            EasyImage.handleActivityResult(requestCode, resultCode, data, this, object : DefaultCallback() {
                override fun onImagesPicked(imageFiles: List<File>, source: EasyImage.ImageSource?, type: Int) {
                    val uri = Uri.fromFile(imageFiles.first())
                    Crop.startCrop(uri, this@SetGroupNameActivity)
                }
            })
        }
    }

    fun onImagePicked(file: File) {
        // The progress dialog stays up until either callback hides it.
        ProgressDialogFragment.show(this.supportFragmentManager)
        QBContent.uploadFileTask(file, true, "")
                .performAsync(object : QBEntityCallback<QBFile> {
                    override fun onSuccess(qbFileAvatar: QBFile, bundle: Bundle?) {
                        avatar = qbFileAvatar.publicUrl
                        ProgressDialogFragment.hide(this@SetGroupNameActivity.supportFragmentManager)
                    }

                    // On failure avatar keeps its earlier value, which is null or a previous
                    // upload's URL.
                    override fun onError(e: QBResponseException) {
                        e.printStackTrace()
                        ProgressDialogFragment.hide(this@SetGroupNameActivity.supportFragmentManager)
                        Toast.makeText(this@SetGroupNameActivity, e.localizedMessage, Toast.LENGTH_LONG).show()
                    }
                })
    }

    private fun closeActivity() {
        val intent = Intent()
                .putExtra("dialog_name", tietGroupName.text.toString())
        if (avatar != null) {
            intent.putExtra("dialog_avatar_url", avatar)
        }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }
}
