/*
 * Applies a text appearance style through the API 23 setter, or through the older context-taking
 * one below that level.
 */
package com.syrera.habar.extensions

import android.os.Build
import android.widget.TextView

fun TextView.setAppearance(style: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        this.setTextAppearance(style)
    } else {
        this.setTextAppearance(this.context, style)
    }
}
