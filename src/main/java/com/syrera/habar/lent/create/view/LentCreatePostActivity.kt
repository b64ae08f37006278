/*
 * Lets the user compose a feed post with text, images and a video, or edit an existing post when a
 * LentPostViewModel arrives under EXTRA_MODEL. Picked images and recorded videos go to the
 * presenter for upload, and the presenter reports back through fileUploaded and fileRemoved, which
 * keep fileIds and the attachment grid in step. The done menu item sends the text, the tags parsed
 * from it, the file ids and the adapter's preview id to createPost or updatePost, depending on
 * whether a model was passed. After a create the screen just finishes; after an update it returns
 * the edited model to the caller.
 */
package com.syrera.habar.lent.create.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.ImageView

import com.syrera.habar.R
import com.syrera.habar.base.mvp.view.PresenterActivity
import com.syrera.habar.extensions.extras
import com.syrera.habar.extensions.hideKeyboard
import com.syrera.habar.lent.base.viewmodel.LentCreatedAttachmentViewModel
import com.syrera.habar.lent.base.viewmodel.LentPostViewModel
import com.syrera.habar.lent.create.presenter.ILentCreatePostPresenter
import com.syrera.habar.lent.create.presenter.LentCreatePostPresenter
import com.syrera.habar.utils.ImageUtils
import com.syrera.habar.utils.StringUtils
import com.syrera.habar.utils.Toaster
import com.syrera.habar.utils.imagepick.GetFilepathFromUriTask
import com.syrera.habar.utils.imagepick.OnImagePickedListener

import java.io.File

import org.jetbrains.anko.onClick

import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

class LentCreatePostActivity : PresenterActivity<ILentCreatePostPresenter>(), ILentCreatePostView {

    companion object {
        val TAG = "#HABAR ${LentCreatePostActivity::class.java.simpleName}"

        const val EXTRA_MODEL = "EXTRA_MODEL"
        /**
         * Request code for startForEdit; postUpdated answers it with RESULT_OK and the updated
         * model under EXTRA_MODEL.
         */
        const val REQUEST_KEY_EDIT = 1

        fun start(context: Context) {
            context.startActivity(Intent(context, LentCreatePostActivity::class.java))
        }

        fun startForEdit(activity: Activity, model: LentPostViewModel) {
            val intent = Intent(activity, LentCreatePostActivity::class.java).apply {
                putExtra(EXTRA_MODEL, model)
            }
            activity.startActivityForResult(intent, REQUEST_KEY_EDIT)
        }
    }

    override fun getResId() = R.layout.activity_lent_create

    private var mAdapter: LentAttachmentsCreateAdapter? = null
    /**
     * The sorted set collapses duplicate ids and is sent as the post's file list; in edit mode
     * initEditFields fills it from the model's files.
     */
    private val fileIds = sortedSetOf<Int>() // files that was already uploaded

    /**
     * Null when the screen was opened through start(), which skips the prefill and makes done call
     * createPost.
     */
    private val model: LentPostViewModel? by extras(EXTRA_MODEL)

    /**
     * The presenter is set at construction because initViews passes it to the adapter.
     */
    init {
        presenter = LentCreatePostPresenter(this)
    }

    override fun initViews() {
        super.initViews()

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // image button
        findViewById<ImageView>(R.id.lent_create_attach_img).onClick {
            EasyImage.configuration(this@LentCreatePostActivity).setAllowMultiplePickInGallery(true)
            // The chosen images come back through onActivityResult and reach its EasyImage branch.
            EasyImage.openChooserWithGallery(this@LentCreatePostActivity, "", 0)
        }

        // video button
        findViewById<ImageView>(R.id.lent_create_attach_video).onClick {
            ImageUtils.startVideoCameraForResult(this@LentCreatePostActivity)
        }

        // adapter
        mAdapter = LentAttachmentsCreateAdapter(presenter)
        // The adapter must exist before initEditFields runs, since that method swaps the model's
        // files into it.
        findViewById<RecyclerView>(R.id.lent_create_attachments_rv).adapter = mAdapter

        // layout manager
        findViewById<RecyclerView>(R.id.lent_create_attachments_rv).layoutManager = GridLayoutManager(this, 3)

        // text or images
        initEditFields()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Any later callback reaches the adapter through safe calls, so with a null adapter it
        // changes only fileIds.
        mAdapter = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled or failed picks and recordings are ignored.
        if (resultCode != RESULT_OK) return
        var resultIntent: Intent? = data

        when (requestCode) {
            // if camera video
            212 -> {
                var file: File? = null
                // The camera may return no intent or no data, so the last camera file is used and
                // wrapped in a fresh intent, giving the task below a uri to resolve.
                if (resultIntent == null || resultIntent.data == null) {
                    file = ImageUtils.getLastUsedCameraFile()
                    resultIntent = Intent()
                    resultIntent.data = Uri.fromFile(file)
                }
                // With data present, the file comes from the uri path; File.length() is 0 for a
                // missing or empty file, and then the last camera file is used if there is one.
                if (file == null) {
                    file = File(resultIntent!!.data.path)
                    if (file!!.length() == 0L) {
                        ImageUtils.getLastUsedCameraFile()?.let {
                            file = it
                        }
                    }
                }
                if (file == null) {
                    throw  NullPointerException()
                }
                // The limit is 100000000 bytes, which the message calls 100 MB. A 150000000-byte
                // recording only shows the toast and is not uploaded.
                if (file!!.length() > 100000000) {
                    Toaster.longToast(getString(R.string.size_of_attachment_more_than_100mb))
                } else {
                    // The task resolves the intent's uri to a file and passes it to uploadVideo; a
                    // null file is skipped and errors are only logged.
                    GetFilepathFromUriTask(supportFragmentManager,
                            object : OnImagePickedListener {
                                override fun onImagePicked(requestCode: Int, file: File?) {
                                    Log.d(TAG, "image picked ${file?.absolutePath}, file size = ${file?.length()}")
                                    file?.let { presenter.uploadVideo(it) }
                                }

                                override fun onImagePickClosed(requestCode: Int) {}

                                override fun onImagePickError(requestCode: Int, e: Exception?) {
                                    Log.e(TAG, e?.message, e)
                                }
                            },
                            requestCode).execute(resultIntent)
                }
            }

            // if picture
            else -> {
                // Every other request code is handed to EasyImage, and each picked file is
                // uploaded on its own, since multiple gallery picks are allowed.
                EasyImage.handleActivityResult(requestCode, resultCode, data, this, object : DefaultCallback() {
                    override fun onImagePickerError(e: Exception?, source: EasyImage.ImageSource?, type: Int) {
                        Log.e(TAG, e?.message, e)
                    }

                    override fun onImagesPicked(imagesFiles: List<File>, source: EasyImage.ImageSource, type: Int) {
                        imagesFiles.forEach {
                            presenter.uploadImage(it)
                        }
                    }
                })
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_lent_create, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_lent_create_done) {
            val text = findViewById<EditText>(R.id.lent_create_text).text.toString()
            // Done sends nothing unless there is at least one file or non-blank text. For example,
            // text of three spaces with no files does nothing.
            if (!fileIds.isEmpty() || text.isNotBlank()) {
                val tags = StringUtils.parseTags(text)
                val previewId = mAdapter?.previewId
                if (model == null) {
                    presenter.createPost(text, fileIds, tags, previewId)
                } else {
                    presenter.updatePost(model!!.id, text, fileIds, tags, previewId)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun fileUploaded(model: LentCreatedAttachmentViewModel) {
        // The id is kept so the next create or update includes this file.
        fileIds.add(model.id)
        mAdapter?.add(model)
    }

    override fun fileRemoved(idFile: Int) {
        fileIds.remove(idFile)
        mAdapter?.remove(idFile)
    }

    override fun postCreated() {
        hideKeyboard()
        finish()
    }

    override fun postUpdated(updatedText: String,
                             updatedFileIds: Set<Int>,
                             updatedTags: List<String>,
                             updatedPreviewFileId: Int?) {
        hideKeyboard()
        setResult(Activity.RESULT_OK, Intent().apply {
            // Only the text is copied into the returned model; the updated file ids, tags and
            // preview id are not put on it.
            putExtra(EXTRA_MODEL, model?.copy(text = updatedText))
        })
        finish()
    }

    private fun initEditFields() {
        model?.let {
            findViewById<EditText>(R.id.lent_create_text).setText(it.text)
            // Existing files become attachment models with null in the second argument, and their
            // ids seed fileIds so a resubmit keeps them.
            mAdapter?.swap(it.files.map {
                LentCreatedAttachmentViewModel(
                        it.id,
                        null,
                        it.thumbnail,
                        it.type)
            })
            fileIds.addAll(it.files.map { it.id })
        }
    }

}
