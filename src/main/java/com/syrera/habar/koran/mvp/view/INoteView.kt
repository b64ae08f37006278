/*
 * Callbacks from the note presenter: show a loaded note, and confirm a save.
 */
package com.syrera.habar.koran.mvp.view

import com.syrera.habar.base.mvp.view.IView

interface INoteView: IView {
    fun bindNote(note: String)
    fun noteSaved()
}
