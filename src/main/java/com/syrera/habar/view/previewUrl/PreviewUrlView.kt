/*
 * Shows a clickable preview of a web link, made of a title, a description and one image, and
 * reports the outcome through a LoadListener. loadPreview first looks the URL up in
 * PreviewUrlCache and, on a hit, fills the fields at once. Otherwise it starts a TextCrawler whose
 * callback fills them and caches only successful results. refreshFields is the one place that
 * writes the views and sets the click that opens the URL. Any running crawl is cancelled before a
 * new load, on cancel() and when the view is detached.
 */
package com.syrera.habar.view.previewUrl

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.constraint.ConstraintLayout
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.syrera.habar.R
import com.syrera.habar.lent.PreviewUrlCache
import com.syrera.habar.lent.base.model.UrlPreviewModel
import com.leocardz.link.preview.library.LinkPreviewCallback
import com.leocardz.link.preview.library.SourceContent
import com.leocardz.link.preview.library.TextCrawler

import org.jetbrains.anko.onClick

class PreviewUrlView : ConstraintLayout {

    companion object {
        val TAG = "#HABAR ${PreviewUrlView::class.java.simpleName}"
    }

    private val urlsCache = PreviewUrlCache.getInstance()

    /**
     * Set by the caller before loadPreview; on a cache hit it is notified synchronously inside
     * loadPreview.
     */
    var listener: LoadListener? = null

    constructor(context: Context?) : super(context) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    /**
     * The crawl in progress, kept so that it can be cancelled; each uncached loadPreview replaces
     * it.
     */
    var textCrawler : TextCrawler? = null
        private set

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        textCrawler?.cancel()
    }

    private fun init() {
        LayoutInflater.from(context).inflate(R.layout.view_preview_url, this)
    }

    fun loadPreview(url: String) {
        textCrawler?.cancel()
        if (urlsCache.containsKey(url)) {
            val preview = urlsCache[url]!!
            refreshFields(preview, url)
            listener?.successful()
            return
        }
        // A fresh crawler is made for each uncached URL; the previous one was cancelled at the top
        // of this method.
        textCrawler = TextCrawler()
        textCrawler!!.makePreview(object : LinkPreviewCallback {

            override fun onPre() {

            }

            override fun onPos(sourceContent: SourceContent?, p1: Boolean) {
                sourceContent?.let { it ->
                    val title = it.title
                    val text = it.description
                    val imgUrl = it.images.firstOrNull()
                    val preview = UrlPreviewModel(title, text, imgUrl)
                    refreshFields(preview, url)
                    // Failed results are still shown but are not cached, so the next loadPreview
                    // for this URL crawls again.
                    if (it.isSuccess) {
                        urlsCache[url] = preview
                        listener?.successful()
                    }
                    else listener?.notSuccessfull()
                }
                // Runs only when the crawler returned no content, which counts as a failure.
                sourceContent?: listener?.notSuccessfull()
            }
        }, url)
    }

    private fun refreshFields(preview: UrlPreviewModel, url: String) {
        findViewById<TextView>(R.id.preview_url_title).text = preview.title
        findViewById<TextView>(R.id.preview_url_text).text = preview.text
        // Glide is called only when an image URL exists; otherwise the image view is left as it
        // was.
        preview.imgUrl?.let { imgUrl ->
            Glide.with(context).load(imgUrl).centerCrop().into(findViewById<ImageView>(R.id.preview_url_image))
        }
        findViewById<ConstraintLayout>(R.id.preview_url_container).onClick {
            val webpage = Uri.parse(url)
            val intent = Intent(Intent.ACTION_VIEW, webpage)
            context.startActivity(intent)
        }
        findViewById<TextView>(R.id.preview_url_title).invalidate()
        findViewById<TextView>(R.id.preview_url_text).invalidate()
        findViewById<ImageView>(R.id.preview_url_image).invalidate()

        findViewById<TextView>(R.id.preview_url_title).requestLayout()
        findViewById<TextView>(R.id.preview_url_text).requestLayout()
        findViewById<ImageView>(R.id.preview_url_image).requestLayout()
    }

    fun cancel() {
        textCrawler?.cancel()
    }

}
