package com.syrera.habar

import android.Manifest

object Constants {
    /** Sizes in pixels that Glide scales chat images to. */
    const val PREFERRED_IMAGE_SIZE_PREVIEW = 400
    const val PREFERRED_IMAGE_SIZE_FULL = 1280
    const val PREFERRED_ANSWER_PREVIEW_IMAGE_SIZE = 100

    /** The Kaaba: X is the longitude, Y the latitude. */
    const val KIBLA_COORD_X = 39.826206
    const val KIBLA_COORD_Y = 21.422487

    /** What calls need; asked for at start and again before a call. */
    @JvmField
    val PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
}
