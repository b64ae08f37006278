/*
 * Operations of the post editor's presenter: uploading image or video files, removing an uploaded
 * attachment by id, and creating or updating a post with text, file ids, tags and an optional
 * preview file.
 */
package com.syrera.habar.lent.create.presenter

import com.syrera.habar.base.mvp.presenter.IPresenter
import java.io.File

interface ILentCreatePostPresenter : IPresenter {

    fun uploadImage(file: File)

    fun uploadVideo(file: File)

    fun removeUploadedAttachment(idFile: Int)

    fun createPost(text: String, fileIds: Set<Int>, tags: List<String>, previewFileId: Int?)

    fun updatePost(idPost: Int, text: String, fileIds: Set<Int>, tags: List<String>, previewFileId: Int?)

}
