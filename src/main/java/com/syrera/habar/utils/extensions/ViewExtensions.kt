/*
 * Loads drawables and colors by resource id through ContextCompat, switches visibility and wraps
 * layout readiness in an rx Completable. getOnReadyObserver completes at once when the root view
 * already has a nonzero measured size. Otherwise it waits for the next global layout pass,
 * unregisters its listener and then completes.
 */
package com.syrera.habar.utils.extensions

import android.os.Build
import android.support.annotation.ColorRes
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout

import rx.Completable

fun ImageView.setImageDrawable(drawableResId: Int) {
    setImageDrawable(ContextCompat.getDrawable(context, drawableResId))
}


/**
 * Applies the resolved color as a color filter over the current image rather than replacing the
 * image.
 */
fun ImageView.setColor(@ColorRes colorResId: Int) {
    setColorFilter(ContextCompat.getColor(context, colorResId))
}


fun ImageView.setBackground(drawableResId: Int) {
    background = ContextCompat.getDrawable(context, drawableResId)
}


@Suppress("DEPRECATION")
fun LinearLayout.setBackground(drawableResId: Int) {
    val background = ContextCompat.getDrawable(context, drawableResId)
    // Below API 16 only the deprecated setBackgroundDrawable is available.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        setBackground(background)
    } else {
        setBackgroundDrawable(background)
    }
}



fun View.makeVisible() {
    visibility = View.VISIBLE
}


fun View.makeInvisible() {
    visibility = View.INVISIBLE
}


fun View.makeGone() {
    visibility = View.GONE
}


fun View.makeVisibleOrGone(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}


fun View.makeVisibleOrInvisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}


fun View.getOnReadyObserver(): Completable {
    return Completable.create {
        // Checks the root view rather than this view, so ready means the whole hierarchy has been
        // measured.
        val view = rootView
        if (view == null) {
            it.onError(NullPointerException("rootView can not be null"))
        } else {
            if (view.measuredWidth > 0 && view.measuredHeight > 0) {
                it.onCompleted()
            } else {
                val viewTreeObserver = view.viewTreeObserver
                val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        // Removing the listener first makes each subscription complete once
                        // instead of on every later layout pass.
                        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                        it.onCompleted()
                    }
                }
                viewTreeObserver.addOnGlobalLayoutListener(listener)
            }
        }
    }
}
