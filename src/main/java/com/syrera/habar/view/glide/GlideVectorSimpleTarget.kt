/*
 * Glide target that puts the loaded drawable straight into the given ImageView. While loading, it
 * shows a vector resource rendered to a bitmap as the placeholder, and on failure it shows another
 * as the error image; Glide's own placeholder and error drawables are ignored.
 */
package com.syrera.habar.view.glide

import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.widget.ImageView

import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.syrera.habar.utils.extensions.getBitmapFromVectorDrawable

open class GlideVectorSimpleTarget(
        val imageView: ImageView,
        @DrawableRes private val errorResId: Int,
        @DrawableRes private val placeholderResId: Int) : SimpleTarget<GlideDrawable>() {

    override fun onResourceReady(resource: GlideDrawable?,
                                 glideAnimation: GlideAnimation<in GlideDrawable>?) {
        imageView.setImageDrawable(resource)
    }

    override fun onLoadFailed(e: Exception?, errorDrawable: Drawable?) {
        imageView.setImageBitmap(getBitmapFromVectorDrawable(imageView.context, errorResId))
    }

    override fun onLoadStarted(placeholder: Drawable?) {
        // Runs when loading begins, so the placeholder stays until onResourceReady or onLoadFailed
        // replaces it.
        imageView.setImageBitmap(getBitmapFromVectorDrawable(imageView.context, placeholderResId))
    }
}
