/*
 * Opens the uCrop screen on an image, with app-coloured toolbar, status bar and widgets and a
 * localized title.
 */
package com.syrera.habar.extensions

import android.net.Uri
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity

import com.syrera.habar.R
import com.yalantis.ucrop.UCrop

object Crop {

    /**
     * start the cropping intent
     */
    fun startCrop(uri: Uri, context: AppCompatActivity) {
        // Source and destination are the same URI, so the crop overwrites the picked image; the
        // 1:1 ratio forces a square.
        val uCrop = UCrop.of(uri, uri).withAspectRatio(1f, 1f)
        val options = UCrop.Options()
        options.setToolbarColor(ContextCompat.getColor(context, R.color.colorPrimary))
        options.setStatusBarColor(ContextCompat.getColor(context, R.color.colorPrimaryDark))
        options.setActiveWidgetColor(ContextCompat.getColor(context, R.color.colorPrimary))
        options.setToolbarTitle(context.getString(R.string.app_name))
        uCrop.withOptions(options).start(context)
    }

}
