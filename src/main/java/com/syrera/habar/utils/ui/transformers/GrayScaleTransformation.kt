/*
 * Draws the source once through a colour filter onto a bitmap of the same size. outWidth and
 * outHeight are not used.
 */
package com.syrera.habar.utils.ui.transformers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

/**
 * Draws the image in shades of grey.
 */
class GrayScaleTransformation(context: Context) : BitmapTransformation(context) {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val width = toTransform.width
        val height = toTransform.height
        // Reuses a pooled bitmap of the same size when one is free.
        val result = pool.get(width, height, Bitmap.Config.ARGB_8888) ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Saturation 0 keeps each pixel's brightness and drops its colour.
            colorFilter = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(0f) })
        }
        Canvas(result).drawBitmap(toTransform, 0f, 0f, paint)
        return result
    }

    /**
     * Part of Glide's cache key for the result.
     */
    override fun getId(): String = "GrayScaleTransformation"
}
