/*
 * Shows one image attachment full screen with a caption underneath. Callers launch it through
 * start, which puts the url and caption into intent extras. The delegated properties read those
 * extras back and reject any value that is not a String. initViews sets up the action bar, loads
 * the image and then fills the caption. loadImage attaches a Fresco controller and hierarchy to
 * the zoomable view, or shows a snackbar error when the url is blank.
 */
package com.syrera.habar.chat

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.widget.TextView

import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.drawable.ProgressBarDrawable
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.syrera.habar.R
import com.syrera.habar.base.BaseActivity
import com.syrera.habar.extensions.BundleExtractorDelegate
import com.syrera.habar.view.fresco.zoomable.ZoomableDraweeView

import kotlin.reflect.KProperty

import org.jetbrains.anko.internals.AnkoInternals

class AttachmentImageActivity : BaseActivity() {
    // Reads a required String extra from the launching intent
    val url: String by BundleExtractorDelegate { thisRef: Activity, _: KProperty<*> ->
        val value = thisRef.intent?.extras?.get(EXTRA_URL)
        // A missing extra passes this check, but the cast below then throws because the property
        // type is non-null String.
        if (value != null && value !is String) {
            throw ClassCastException("Property for $EXTRA_URL has different class type")
        }
        value as String
    }
    /**
     * Follows the same rules as url for the caption; start always supplies this extra, so it is
     * only absent when the activity is launched some other way.
     */
    val text: String by BundleExtractorDelegate { thisRef: Activity, _: KProperty<*> ->
        val value = thisRef.intent?.extras?.get(EXTRA_TEXT)
        if (value != null && value !is String) {
            throw ClassCastException("Property for $EXTRA_TEXT has different class type")
        }
        value as String
    }

    override fun getResId() = R.layout.activity_show_image

    companion object {
        private const val EXTRA_URL = "url"
        private const val EXTRA_TEXT = "text"

        /**
         * A null caption is stored as an empty string so that the non-null text property can
         * always read it.
         */
        fun start(context: Context, url: String, text: String?) {
            AnkoInternals.internalStartActivity(
                context, AttachmentImageActivity::class.java, arrayOf(EXTRA_URL to url, EXTRA_TEXT to (text ?: ""))
            )
        }
    }

    override fun initViews() {
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowTitleEnabled(false)
        }
        // The blank-url early return only leaves loadImage, so the caption below is still shown
        // next to the error.
        loadImage()

        findViewById<TextView>(R.id.activity_show_image_text_view).text = text
    }

    private fun loadImage() {
        // Blank covers both an empty url and one made only of whitespace, such as "  ".
        if (url.isBlank()) {
            showSnackbarError(findViewById<ConstraintLayout>(R.id.layout_root), R.string.ChatAttachmentError)
            return
        }

        val imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url)).build()

        // Tap-to-retry lets the user tap the view to reload the image after a failed load.
        val imagePipeline = Fresco.newDraweeControllerBuilder()
            .setImageRequest(imageRequest)
            .setTapToRetryEnabled(true)
            .build()

        // FIT_CENTER scales the whole image into the view while keeping its aspect ratio; the
        // progress bar is tinted with the primary color while loading.
        val hierarchy = GenericDraweeHierarchyBuilder(resources)
            .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
            .setProgressBarImage(ProgressBarDrawable().apply {
                setColor(
                    ContextCompat.getColor(
                        this@AttachmentImageActivity,
                        R.color.colorPrimary
                    )
                )
            })
            .build()

        findViewById<ZoomableDraweeView>(R.id.zdView).controller = imagePipeline
        findViewById<ZoomableDraweeView>(R.id.zdView).hierarchy = hierarchy
    }
}
