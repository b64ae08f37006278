/*
 * Persists the selected keyboard as its enum ordinal, so reordering the Keyboards entries changes
 * what the stored values mean.
 */
package com.syrera.habar.chat

import com.syrera.habar.keyboard.Keyboards
import com.syrera.habar.keyboard.OnKeyboardSwitchedListener
import com.syrera.habar.utils.SharedPrefsHelper

class KeyboardSwitchListener : OnKeyboardSwitchedListener {
    override fun onKeyboardSwitch(keyboard: Keyboards) {
        SharedPrefsHelper.getInstance().saveKeyBoard(keyboard.ordinal)
    }
}
