/*
 * Shows a set of picked image files with editable captions so the user can confirm them before
 * they are returned to the caller. The screen reads the file array and receiver name from the
 * launching intent and hands the files to the presenter. It forwards item taps, remove, send,
 * caption edits and newly picked gallery images to the presenter. The presenter drives the screen
 * back through fillFiles, loadSelectedImage, setLoadingVisible and the two exit methods.
 */
package com.syrera.habar.chat.image

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.InputMethodManager
import com.arellomobile.mvp.presenter.InjectPresenter
import com.arellomobile.mvp.presenter.ProvidePresenter
import com.bumptech.glide.Glide
import com.syrera.habar.R
import com.syrera.habar.base.BaseActivity
import com.syrera.habar.extensions.BundleExtractorDelegate
import java.io.File
import kotlin.reflect.KProperty
import kotlinx.android.synthetic.main.activity_image_confirm.*
import pl.aprilapps.easyphotopicker.DefaultCallback
import pl.aprilapps.easyphotopicker.EasyImage

class SendImageConfirmActivity : BaseActivity(), SendImageConfirmView {

    /**
     * FILES_KEY names both the incoming File array extra and the outgoing result list, so callers
     * read the result under the same key they sent.
     */
    companion object {
        const val REQUEST_CODE = 12341
        const val FILES_KEY = "FILES_KEY"
        const val RECEIVER_KEY = "RECEIVER_KEY"
    }

    /* INJECTIONS */
    @InjectPresenter
    lateinit var presenter: SendImageConfirmPresenter

    /**
     * Read lazily from the launch intent extras; a non-null value that is not a File array fails
     * here with ClassCastException instead of later inside the presenter.
     */
    private var files: Array<File> by BundleExtractorDelegate { thisRef: Activity, _: KProperty<*> ->
        val value = thisRef.intent?.extras?.get(FILES_KEY)
        if (value != null && !(value is Array<*> && value.isArrayOf<File>())) {
            throw ClassCastException("Property for $FILES_KEY has different class type")
        }
        @Suppress("UNCHECKED_CAST")
        value as Array<File>
    }
    /**
     * Same check as for files: any non-String extra under RECEIVER_KEY is rejected with
     * ClassCastException.
     */
    private var receiverName: String by BundleExtractorDelegate { thisRef: Activity, _: KProperty<*> ->
        val value = thisRef.intent?.extras?.get(RECEIVER_KEY)
        if (value != null && value !is String) {
            throw ClassCastException("Property for $RECEIVER_KEY has different class type")
        }
        value as String
    }

    /* DI */
    @ProvidePresenter
    fun providePresenter() = SendImageConfirmPresenter(files.toMutableList())

    /* FIELDS */
    private val adapter = SendImageConfirmAdapter(
        onClickListener = { presenter.onItemPressed(it) }
    )

    /* MVP */
    override fun dispatchException(throwable: Throwable?) {
        // A null throwable is ignored; otherwise the localized message is preferred, falling back
        // to the plain message.
        throwable?.let { showMessage(it.localizedMessage ?: it.message) }
    }

    override fun setLoadingVisible(isVisible: Boolean) {
        if (isVisible) progressDialog.show() else progressDialog.dismiss()
    }

    /**
     * Replaces the whole list and refreshes every row, so items must hold the full current set,
     * not a delta.
     */
    override fun fillFiles(items: List<ImageFileViewModel>) {
        with(adapter) {
            data.clear()
            data.addAll(items)
            notifyDataSetChanged()
        }
    }

    /**
     * setText also fires the TextWatcher set in init, so presenter.onTextChanged receives this
     * item's caption back right after selection.
     */
    override fun loadSelectedImage(item: ImageFileViewModel) {
        Glide.with(this).load(item.file).into(activity_image_confirm_image)
        activity_image_confirm_edit_text.setText(item.text)
    }

    override fun exit() {
        finish()
    }

    override fun exitWithResult(items: List<ImageFileViewModel>) {
        // The result is returned with RESULT_OK under FILES_KEY as a parcelable list, so
        // ImageFileViewModel items must be parcelable.
        setResult(Activity.RESULT_OK, Intent().putParcelableArrayListExtra(FILES_KEY, items as ArrayList))
        finish()
    }

    /* ANDROID */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(getResId())
    }

    override fun getResId(): Int = R.layout.activity_image_confirm

    override fun init() {
        with (activity_image_confirm_recycler) {
            adapter = this@SendImageConfirmActivity.adapter
            layoutManager = LinearLayoutManager(this@SendImageConfirmActivity, LinearLayoutManager.HORIZONTAL, false)
        }
        activity_image_confirm_image_remove.setOnClickListener { presenter.removePressed() }
        activity_image_confirm_button.setOnClickListener { presenter.onSendPressed() }
        // Multiple picking is switched on before the gallery opens, and the picked files arrive
        // later through onActivityResult.
        activity_image_confirm_image_add.setOnClickListener {
            EasyImage.configuration(this).setAllowMultiplePickInGallery(true)
            EasyImage.openGallery(this@SendImageConfirmActivity, 0)
        }
        // Only afterTextChanged reports, sending the full current text on every edit.
        activity_image_confirm_edit_text.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { presenter.onTextChanged(s.toString()) }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { /* no-op */ }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { /* no-op */ }
        })
        with (activity_image_confirm_text_view_receiver) {
            text = receiverName
        }
        toolbar.setNavigationIcon(R.drawable.arrow_left)
        toolbar.setTitle(R.string.ButtonBack)
        setSupportActionBar(toolbar)
        // The keyboard is hidden before finishing; if the input service is unavailable, the screen
        // just closes.
        toolbar.setNavigationOnClickListener {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            if (imm != null) {
                imm.hideSoftInputFromWindow(activity_image_confirm_edit_text.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            }
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intentResult: Intent?) {
        super.onActivityResult(requestCode, resultCode, intentResult)
        // request codes whose results are handed to EasyImage
        if (requestCode == 4972 || requestCode == 9068) {
            // Only onImagesPicked is overridden, so picked files are appended through
            // presenter.addFiles and other outcomes use DefaultCallback's behavior.
            EasyImage.handleActivityResult(requestCode, resultCode, intentResult, this, object : DefaultCallback() {
                override fun onImagesPicked(imageFiles: MutableList<File>, source: EasyImage.ImageSource?, type: Int) {
                    presenter.addFiles(imageFiles)
                }
            })
        }
    }
}
