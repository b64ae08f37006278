/*
 * A LinearLayout that previews the message being replied to: sender name, an optional type icon,
 * one caption line and an optional preview picture. The public fields are read only inside
 * prepareControls, so changes to them appear on screen after that call. prepareControls writes the
 * sender name, then one private initControlsFor method per answer type sets the icon, caption and
 * preview for that type. expand and collapse animate the view's height in and out, and a tap on
 * the close button is passed to the listener set through setListener.
 */
package com.syrera.habar.chat

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.syrera.habar.Constants
import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeVisible
import com.makeramen.roundedimageview.RoundedImageView
import org.jetbrains.anko.image

class AnswerInfoView : LinearLayout {

    /**
     * Length in milliseconds shared by the expand and collapse animations.
     */
    private val animationDuration = 130L
    private val roundingCornerRadius = 10.0f;

    /**
     * Corner radius for sticker previews, so they are drawn with square corners while photo-like
     * previews get roundingCornerRadius.
     */
    private var notRoundingCornerRadius = 0.0f

    /**
     * Each value picks one branch in prepareControls. TEXT has no branch of its own and is handled
     * by the else case.
     */
    enum class AnswerType {
        TEXT,
        IMAGE,
        VIDEO,
        STICKER,
        POSTCARD,
        SOUND_MESSAGE,
        LOCATION,
        DOCUMENT
    }

    /**
     * Called when the close button, wired up in initViews, is tapped.
     */
    interface AnswerInfoViewListener {
        fun onClose()
    }

    var answerType: AnswerType = AnswerType.TEXT
    var messageSenderName = ""
    var textMessage = ""
    /**
     * Loaded as a Uri by setImage for the image, video, postcard and location types. The other
     * types ignore it.
     */
    var previewUrl: String? = ""
    /**
     * Turned into a drawable name by initControlsForSticker; for example, 5 becomes "sticker_5".
     */
    var stickerId = 0
    private var listener: AnswerInfoViewListener? = null

    /**
     * Every constructor inflates the child layout, so the findViewById lookups below can find
     * their views.
     */
    constructor(context: Context) : super(context) {
        initViews(context)
    }

    constructor(context: Context, attr: AttributeSet) : super(context, attr) {
        initViews(context)
    }

    constructor(context: Context, attr: AttributeSet, defStyle: Int) : super(
        context,
        attr,
        defStyle
    ) {
        initViews(context)
    }

    fun setListener(lst: AnswerInfoViewListener?) {
        listener = lst
    }

    /**
     * Each type branch sets the icon and preview visibility itself, because the child views keep
     * whatever state the previous call left them in.
     */
    fun prepareControls() {
        findViewById<TextView>(R.id.senderName).text = messageSenderName
        when(answerType) {
            AnswerType.IMAGE -> initControlsForImage()
            AnswerType.VIDEO -> initControlsForVideo()
            AnswerType.STICKER -> initControlsForSticker()
            AnswerType.POSTCARD -> initControlsForPostCard()
            AnswerType.LOCATION -> initControlsForLocation()
            AnswerType.SOUND_MESSAGE -> initControlsForSound()
            AnswerType.DOCUMENT -> initControlsForDocument()
            else -> initControlsForText()
        }
    }


    /**
     * Only the fields are reset; the views keep showing the old content until prepareControls is
     * called again.
     */
    fun reset() {
        answerType = AnswerType.TEXT
        previewUrl = ""
        textMessage = ""
        stickerId = 0
    }

    // Grows the view from 1 px up to its measured height, then leaves it wrapping its content.
    fun expand() {
        // The view is measured first to find the full height the animation grows toward.
        measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        val targetHeight = measuredHeight;

        // The animation starts from 1 px, and the view is made visible before the first frame.
        layoutParams.height = 1
        visibility = View.VISIBLE
        val a = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                // For example, a target of 200 px gives 100 px at halfway. On the final frame the
                // height switches to WRAP_CONTENT, so later content changes can still resize the
                // view.
                layoutParams.height =
                    if (interpolatedTime == 1f) LayoutParams.WRAP_CONTENT else (targetHeight * interpolatedTime).toInt()
                requestLayout()
            }

            // Returning true tells the animation system that the layout bounds change on every
            // frame.
            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        a.duration = animationDuration

        startAnimation(a)
    }

    // Shrinks the view down to nothing and hides it when the animation ends.
    fun collapse() {
        // The start height is the last measured height, so the view should already have been laid
        // out.
        val initialHeight = measuredHeight

        val a = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                // On the last frame the view is hidden instead of being given a zero height. For
                // example, 120 px at a quarter of the way gives 120 - 30 = 90 px.
                if (interpolatedTime == 1f) {
                    visibility = View.GONE
                } else {
                    layoutParams.height =
                            initialHeight - (initialHeight * interpolatedTime).toInt()
                }
                requestLayout()
            }

            override fun willChangeBounds(): Boolean {
                return true
            }
        }

        a.duration = animationDuration

        startAnimation(a)
    }

    private fun initViews(context: Context) {
        val layoutInflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Using this view as the root attaches the inflated children directly to this
        // LinearLayout.
        layoutInflater.inflate(R.layout.view_answer_info, this)

        findViewById<ImageView>(R.id.closeButton).setOnClickListener {
            this.listener?.onClose()
        }
    }

    private fun initControlsForText() {
        findViewById<ImageView>(R.id.firstMessageTypeIcon).makeGone()
        findViewById<RoundedImageView>(R.id.previewImage).makeGone()
        findViewById<TextView>(R.id.firstMessage).text = textMessage
    }

    private fun initControlsForImage() {
        findViewById<ImageView>(R.id.firstMessageTypeIcon).apply {
            image = getIcon(R.drawable.ic_answer_photo)
            makeVisible()
        }

        findViewById<TextView>(R.id.firstMessage).text = getString(R.string.PictureAttachmentText)

        findViewById<RoundedImageView>(R.id.previewImage).apply {
            cornerRadius = roundingCornerRadius
            setImage(this@AnswerInfoView.context, previewUrl, this)
            makeVisible()
        }
    }

    private fun initControlsForVideo() {
        findViewById<ImageView>(R.id.firstMessageTypeIcon).apply {
            image = getIcon(R.drawable.ic_answer_video)
            makeVisible()
        }

        findViewById<TextView>(R.id.firstMessage).text = getString(R.string.VideoAttachmentText)

        findViewById<RoundedImageView>(R.id.previewImage).apply {
            cornerRadius = roundingCornerRadius
            setImage(this@AnswerInfoView.context, previewUrl, this)
            makeVisible()
        }
    }

    private fun initControlsForSticker() {
        findViewById<ImageView>(R.id.firstMessageTypeIcon).apply {
            image = getIcon(R.drawable.ic_answer_sticker)
            makeVisible()
        }

        findViewById<TextView>(R.id.firstMessage).text = getString(R.string.StickerAttachmentText)

        // The sticker drawable is looked up by name at runtime in the app's own package.
        val resId = resources.getIdentifier("sticker_" + stickerId,
            "drawable",
            HabarApp.getInstance().packageName)

        findViewById<RoundedImageView>(R.id.previewImage).apply {
            cornerRadius = notRoundingCornerRadius

            // The resolved resource id is loaded through Glide, unlike the other types, which load
            // previewUrl through setImage.
            Glide.with(this@AnswerInfoView.context).load(resId).into(this)
            makeVisible()
        }
    }

    private fun initControlsForPostCard() {
        findViewById<ImageView>(R.id.firstMessageTypeIcon).apply {
            image = getIcon(R.drawable.ic_answer_card)
            makeVisible()
        }

        findViewById<TextView>(R.id.firstMessage).text = getString(R.string.PostcardAttachmentText)

        findViewById<RoundedImageView>(R.id.previewImage).apply {
            cornerRadius = roundingCornerRadius
            setImage(this@AnswerInfoView.context, previewUrl, this)
            makeVisible()
        }
    }

    private fun initControlsForLocation() {
        findViewById<ImageView>(R.id.firstMessageTypeIcon).apply {
            image = getIcon(R.drawable.ic_answer_location)
            makeVisible()
        }

        findViewById<TextView>(R.id.firstMessage).text = getString(R.string.LocationMessageText)

        findViewById<RoundedImageView>(R.id.previewImage).apply {
            cornerRadius = roundingCornerRadius
            setImage(this@AnswerInfoView.context, previewUrl, this)
            makeVisible()
        }
    }

    /**
     * Documents show an icon and a fixed title but no preview picture.
     */
    private fun initControlsForDocument() {
        findViewById<ImageView>(R.id.firstMessageTypeIcon).apply {
            image = getIcon(R.drawable.ic_answer_document)
            makeVisible()
        }

        findViewById<RoundedImageView>(R.id.previewImage).makeGone()

        findViewById<TextView>(R.id.firstMessage).text = getString(R.string.DocumentTitle)
    }

    /**
     * Sound messages show only the caption, with no icon and no preview.
     */
    private fun initControlsForSound() {
        findViewById<ImageView>(R.id.firstMessageTypeIcon).makeGone()
        findViewById<RoundedImageView>(R.id.previewImage).makeGone()
        findViewById<TextView>(R.id.firstMessage).text =
            getString(R.string.attachment_audio_message_name)
    }


    /**
     * The drawable is loaded with no theme, so theme attributes are not resolved.
     */
    private fun getIcon(resId: Int): Drawable = resources.getDrawable(resId, null)

    private fun getString(resId: Int): String = resources.getString(resId)

    /**
     * The picture is loaded at a fixed square size and center-cropped to fill the preview view.
     */
    private fun setImage(context: Context, previewUrl: String?, view: ImageView) {
        Glide.with(context).load(Uri.parse(previewUrl))
            .override(Constants.PREFERRED_ANSWER_PREVIEW_IMAGE_SIZE, Constants.PREFERRED_ANSWER_PREVIEW_IMAGE_SIZE)
            .centerCrop()
            .into(view)
    }
}
