/*
 * Rotates or mirrors a decoded bitmap so it matches the EXIF orientation tag stored in its source
 * file. modifyOrientation reads the tag and passes the bitmap to rotate or flip, each of which
 * builds a new bitmap through a Matrix. Transpose, transverse and unknown tags return the input
 * unchanged.
 */
package com.syrera.habar.utils

import android.graphics.Bitmap
import android.graphics.Matrix
import android.support.media.ExifInterface

object BitmapUtils {
    fun modifyOrientation(bitmap: Bitmap, image_absolute_path: String): Bitmap {
        // Reads the file at the given path, so it must be the file the bitmap was decoded from; a
        // missing tag counts as normal.
        val ei = ExifInterface(image_absolute_path)
        val orientation: Int = ei.getAttributeInt(
            ExifInterface.TAG_ORIENTATION,
            ExifInterface.ORIENTATION_NORMAL
        )
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotate(bitmap, 90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotate(bitmap, 180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotate(bitmap, 270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> flip(bitmap, true, false)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> flip(bitmap, false, true)
            else -> bitmap
        }
    }

    private fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        // For 90 and 270 degrees the result has width and height swapped; filter=true smooths the
        // resampling.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun flip(bitmap: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap {
        val matrix = Matrix()
        // A scale of -1 on one axis mirrors across it; horizontal=true gives (-1, 1), a left-right
        // flip.
        matrix.preScale((if (horizontal) -1 else 1 ).toFloat(), (if (vertical) -1 else 1).toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }
}
