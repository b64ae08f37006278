package com.syrera.habar.utils.imagepick

import java.io.File

/**
 * The outcome of picking an image or video for requestCode.
 */
interface OnImagePickedListener {

    fun onImagePicked(requestCode: Int, file: File?)

    fun onImagePickError(requestCode: Int, e: Exception?)

    fun onImagePickClosed(requestCode: Int)
}
