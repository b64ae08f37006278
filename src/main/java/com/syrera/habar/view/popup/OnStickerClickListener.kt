/*
 * Callback invoked with the Sticker that was tapped.
 */
package com.syrera.habar.view.popup

import com.syrera.habar.base.models.Sticker

interface OnStickerClickListener {

    fun onStickerClick(sticker: Sticker)

}
