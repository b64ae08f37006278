// Stand-in for Anko's view and context properties: backgroundColor, image, padding, windowManager.
package org.jetbrains.anko

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(value) = setBackgroundColor(value)

var ImageView.image: Drawable?
    get() = drawable
    set(value) = setImageDrawable(value)

/** Sets all four paddings; reads the left one. */
var View.padding: Int
    get() = paddingLeft
    set(value) = setPadding(value, value, value, value)

val Context.windowManager: WindowManager
    get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager
