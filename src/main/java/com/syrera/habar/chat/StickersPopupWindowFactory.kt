/*
 * Creates a stickers popup when invoked as a function. It anchors the popup to the root layout,
 * passes the custom keyboard view only when the Android keyboard is not in use, sets a slide-in
 * animation, and routes keyboard-hide events to hideStickersPopupWindow. Each call creates and
 * attaches a new popup.
 */
package com.syrera.habar.chat

import android.widget.LinearLayout

import com.syrera.habar.R
import com.syrera.habar.keyboard.HabarKeyboardView
import com.syrera.habar.view.popup.OverKeyboardPopupWindow
import com.syrera.habar.view.popup.StickersPopupWindow

internal class StickersPopupWindowFactory(activity: ChatActivity):()->(StickersPopupWindow) {
    private val activity = activity
    override fun invoke(): StickersPopupWindow {
        val root = activity.findViewById(R.id.root) as LinearLayout
        val sticky_state = if (activity.isAndroidKeyboard) null else activity.findViewById(R.id.keyboardView) as HabarKeyboardView
        val result = StickersPopupWindow(activity,root,sticky_state)
        result.animationStyle = R.style.SlideInBottomPopupAnim
        result.setKeyboardHideListener(object : OverKeyboardPopupWindow.OnKeyboardHideListener {
            override fun onKeyboardHide() {
                activity.hideStickersPopupWindow()
            }
        })
        result.attach()
        return result
    }
}
