package com.syrera.habar.keyboard

/**
 * Single-method callback that receives the Keyboards value when a keyboard switch happens.
 */
interface OnKeyboardSwitchedListener {
    fun onKeyboardSwitch(keyboard: Keyboards)
}
