package com.syrera.habar.utils.extensions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.annotation.DrawableRes
import android.support.v7.content.res.AppCompatResources

/**
 * Draws the drawable (vector drawables included) into a bitmap of its intrinsic size.
 */
fun getBitmapFromVectorDrawable(context: Context, @DrawableRes drawableId: Int): Bitmap {
    val drawable = AppCompatResources.getDrawable(context, drawableId)!!
    val bitmap = Bitmap.createBitmap(Math.max(drawable.intrinsicWidth, 1), Math.max(drawable.intrinsicHeight, 1),
            Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap
}
