/*
 * Keeps the images chosen for sending, with their captions and selection, and pushes changes to
 * the view through viewState. onItemPressed and removePressed change items and then call fillFiles
 * and loadSelectedImage, so the list and preview stay in step. Removing the last image exits
 * instead.
 */
package com.syrera.habar.chat.image

import com.arellomobile.mvp.InjectViewState
import com.syrera.habar.base.mvp.presenter.BasePresenter

import java.io.File

@InjectViewState
class SendImageConfirmPresenter(
        private val files: List<File>
) : BasePresenter<SendImageConfirmView>() {

    /**
     * Built on first use in init, with the first file starting selected; an empty files list gives
     * empty items.
     */
    private val items by lazy {
        files.map { ImageFileViewModel(file = it) }.apply {
            firstOrNull()?.let {
                it.isSelected = true
            }
        }.toMutableList()
    }

    init {
        viewState.init()
        viewState.fillFiles(items)
        loadSelectedImage()
    }

    /**
     * Falls back to selecting the first item, but items.first() throws on an empty list, so at
     * least one item is needed.
     */
    private fun loadSelectedImage() {
        val selected = items.firstOrNull { it.isSelected }
                ?: items.first().let {
                    it.isSelected = true
                    it
                }
        viewState.loadSelectedImage(selected)
    }

    fun onItemPressed(item: ImageFileViewModel) {
        items.forEach { it.isSelected = false }
        item.isSelected = true
        viewState.fillFiles(items)

        loadSelectedImage()
    }

    fun removePressed() {
        items.firstOrNull { it.isSelected }?.let {
            items.remove(it)
        }
        if (items.isEmpty()) {
            viewState.exit()
        } else {
            viewState.fillFiles(items)
            loadSelectedImage()
        }
    }

    fun onTextChanged(text: String) {
        items.firstOrNull { it.isSelected }?.let {
            it.text = text
        }
    }

    /**
     * New items start unselected, so the selection and preview stay unchanged.
     */
    fun addFiles(imageFiles: List<File>) {
        items.addAll(imageFiles.map { ImageFileViewModel(file = it) })
        viewState.fillFiles(items)
    }

    fun onSendPressed() {
        viewState.exitWithResult(items)
    }
}
