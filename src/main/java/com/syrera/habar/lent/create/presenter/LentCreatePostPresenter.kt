/*
 * Presenter for the post editor that forwards each request to LentCreatePostInteractor, runs the
 * resulting Single through RxUtils.applySingleSchedulers and reports success to
 * ILentCreatePostView. Every failure is only logged under TAG, and the view gets no error
 * callback, so it hears nothing about a failed upload, removal, create or update.
 */
package com.syrera.habar.lent.create.presenter

import android.util.Log
import com.syrera.habar.base.mvp.presenter.AbstractPresenter
import com.syrera.habar.lent.base.viewmodel.LentCreatedAttachmentViewModel
import com.syrera.habar.lent.create.interactor.LentCreatePostInteractor
import com.syrera.habar.lent.create.interactor.LentCreatePostInteractor.Companion.LentAttachmentTypes
import com.syrera.habar.lent.create.view.ILentCreatePostView
import com.syrera.habar.utils.RxUtils
import rx.functions.Action1
import java.io.File

class LentCreatePostPresenter(val view: ILentCreatePostView) : AbstractPresenter(), ILentCreatePostPresenter {

    private val interactor = LentCreatePostInteractor()

    companion object {
        val TAG = "#HABAR ${LentCreatePostPresenter::class.java.simpleName}"
    }

    override fun uploadImage(file: File) {
        val type = LentAttachmentTypes.IMAGE.type
        // Uploads always send an empty title; image and video uploads differ only in the type
        // string and the log text.
        interactor.uploadFile(file, "", type)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe(Action1 {
                    Log.d(TAG, "saved, id = ${it.fileId}")
                    // The view model pairs the server-assigned id with the local file, not a
                    // server copy, and leaves its third field null.
                    view.fileUploaded(LentCreatedAttachmentViewModel(it.fileId, file, null, type))
                }, Action1 {
                    Log.e(TAG, it.message, it)
                })
    }

    override fun uploadVideo(file: File) {
        val type = LentAttachmentTypes.VIDEO.type
        interactor.uploadFile(file, "", type)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe(Action1 {
                    Log.d(TAG, "saved video, id = ${it.fileId}")
                    view.fileUploaded(LentCreatedAttachmentViewModel(it.fileId, file, null, type))
                }, Action1 {
                    Log.e(TAG, it.message, it)
                })
    }

    override fun removeUploadedAttachment(idFile: Int) {
        interactor.removeUploadedFile(idFile)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe(Action1 {
                    // The view is told about the id that was requested, since the response body is
                    // not read.
                    view.fileRemoved(idFile)
                }, Action1 {
                    Log.e(TAG, it.message, it)
                })
    }

    override fun createPost(text: String, fileIds: Set<Int>, tags: List<String>, previewFileId: Int?) {
        interactor.createPost(text, fileIds, tags, previewFileId)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe(Action1 {
                    view.postCreated()
                }, Action1 {
                    Log.e(TAG, it.message, it)
                })
    }

    override fun updatePost(idPost: Int, text: String, fileIds: Set<Int>, tags: List<String>, previewFileId: Int?) {
        interactor.updatePost(idPost, text, fileIds, tags, previewFileId)
                .compose(RxUtils.applySingleSchedulers())
                .subscribe(Action1 {
                    // The view receives the values that were sent rather than anything from the
                    // response, because the returned NewsIdModel is ignored here as in createPost.
                    view.postUpdated(text, fileIds, tags, previewFileId)
                }, Action1 {
                    Log.e(TAG, it.message, it)
                })
    }

}
