package com.syrera.habar.utils.extensions

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.syrera.habar.HabarApp

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.UUID

fun File.resizeImage(): File?{
    try{

        val newOpts = BitmapFactory.Options()
        // Bounds-only pass: fills outWidth/outHeight without decoding pixels.
        newOpts.inJustDecodeBounds = true
        newOpts.inSampleSize = 6

        val boundsInput = FileInputStream(this)
        BitmapFactory.decodeStream(boundsInput, null, newOpts)
        boundsInput.close()

        // Files up to 512 KiB give 0 and are returned untouched.
        val compress = 100 - detectNeedSize(this)
        if(compress == 0){
            return this
        }
        var be = 1
        // Doubles the sample size while the image still keeps at least the share of its pixels
        // that 512 KiB is of the file, 100 - compress percent, and both halved sides keep a pixel:
        // a 2048 KiB file (compress 75) gives be = 2, a quarter of the pixels.
        while((be * 2) * (be * 2) * (100 - compress) <= 100 && newOpts.outWidth / be / 2 >= 1 && newOpts.outHeight / be / 2 >= 1){
            be *= 2
        }

        var newOpts2 = BitmapFactory.Options()
        newOpts2.inSampleSize = be

        val bitmapInput = FileInputStream(this)
        var bitmap = BitmapFactory.decodeStream(bitmapInput, null, newOpts2)
        bitmapInput.close()

        // Rewrites the source file in place; FileOutputStream truncates it first.
        this.createNewFile()
        val output = FileOutputStream(this)

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
        output.flush()
        output.close()
        return this

    }
    catch(e: Exception){
        // Any read, decode or write failure yields null instead of throwing.
        return null
    }
}


fun Bitmap.toFile(): File{

    // Random PNG name in the app cache directory, so images never overwrite each other.
    val tempName = UUID.randomUUID().toString() + ".png"
    val file = File(HabarApp.getInstance().cacheDir, tempName)
    file.createNewFile()
    val outputStream = java.io.FileOutputStream(file)
    compress(Bitmap.CompressFormat.PNG, 100, outputStream)
    outputStream.flush()
    outputStream.close()
    return file
}


private fun detectNeedSize(file: File): Int{
    // Size in KiB; over 512 returns the percentage that 512 is of it, e.g. 2048 KiB gives 25.
    val size = file.length()/1024.0
    if(size > 512.0){
        return (512.0 / size * 100).toInt()
    }
    else{
        return 100
    }
}
