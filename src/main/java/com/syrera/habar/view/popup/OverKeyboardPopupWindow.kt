package com.syrera.habar.view.popup

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.PopupWindow
import com.syrera.habar.keyboard.HabarKeyboardView

/**
 * A popup laid over the keyboard at the bottom of rootView's window, in the keyboard's place. The
 * keyboard is the app's HabarKeyboardView when one is given and the system keyboard is not in
 * use, else the system keyboard, found from the visible part of the window. attach() builds the
 * content and starts watching the keyboard.
 */
abstract class OverKeyboardPopupWindow(
        context: Context,
        private val rootView: View,
        private val keyboardView: HabarKeyboardView?
) : PopupWindow(context) {

    fun interface OnKeyboardHideListener {
        fun onKeyboardHide()
    }

    var isKeyboardOpen = false
        private set

    protected var useAndroidKeyboard = keyboardView == null

    private var keyboardHeight = 0
    private var pendingShow = false
    private var keyboardHideListener: OnKeyboardHideListener? = null

    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener { checkKeyboard() }

    abstract fun onCreateView(inflater: LayoutInflater): View

    open fun onViewCreated(view: View) {
    }

    fun attach() {
        contentView = onCreateView(LayoutInflater.from(rootView.context)).also { onViewCreated(it) }
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        rootView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        checkKeyboard()
    }

    fun setKeyboardHideListener(listener: OnKeyboardHideListener) {
        keyboardHideListener = listener
    }

    fun showAtBottom() {
        if (keyboardHeight > 0) height = keyboardHeight
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0)
    }

    /**
     * Shows the popup as soon as the keyboard is open.
     */
    fun showAtBottomPending() {
        if (isKeyboardOpen) showAtBottom() else pendingShow = true
    }

    private fun checkKeyboard() {
        val height = currentKeyboardHeight()
        if (height > 0) {
            keyboardHeight = height
            if (!isKeyboardOpen) {
                isKeyboardOpen = true
                if (pendingShow) {
                    pendingShow = false
                    showAtBottom()
                }
            }
        } else if (isKeyboardOpen) {
            isKeyboardOpen = false
            keyboardHideListener?.onKeyboardHide()
        }
    }

    private fun currentKeyboardHeight(): Int {
        if (!useAndroidKeyboard && keyboardView != null) {
            return if (keyboardView.visibility == View.VISIBLE) keyboardView.height else 0
        }
        val visible = Rect()
        rootView.getWindowVisibleDisplayFrame(visible)
        val height = rootView.rootView.height - visible.bottom
        // Less than this is the navigation bar, not a keyboard.
        return if (height > rootView.resources.displayMetrics.density * MIN_KEYBOARD_HEIGHT_DP) height else 0
    }

    companion object {
        private const val MIN_KEYBOARD_HEIGHT_DP = 100
    }
}
