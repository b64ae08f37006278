/*
 * The output is a square bitmap as wide as the image's shorter side. A clamped shader, moved onto
 * the centre square, fills a circle drawn into it, so everything outside the circle stays
 * transparent.
 */
package com.syrera.habar.utils.ui.transformers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

/**
 * Crops the centre square of the image to a circle.
 */
class CropCircleTransformation(context: Context) : BitmapTransformation(context) {

    override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
        val size = Math.min(toTransform.width, toTransform.height)
        // Reuses a bitmap from Glide's pool when it has one of this size.
        val result = pool.get(size, size, Bitmap.Config.ARGB_8888) ?: Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP).apply {
            setLocalMatrix(Matrix().apply {
                // Moves the centre square to 0,0. A 400x300 image gives size 300, a shift of -50
                // in x and 0 in y.
                setTranslate(-(toTransform.width - size) / 2f, -(toTransform.height - size) / 2f)
            })
        }
        val radius = size / 2f
        // The circle touches all four edges of the square.
        Canvas(result).drawCircle(radius, radius, radius, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader })
        return result
    }

    /**
     * Glide uses this id in its cache keys, so it must differ from other transformations.
     */
    override fun getId(): String = "CropCircleTransformation"
}
