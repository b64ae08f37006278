/*
 * Callbacks for the post-creation view: attachment uploaded or removed by file id, post created,
 * or post updated with text, file ids, tags and optional preview id.
 */
package com.syrera.habar.lent.create.view

import com.syrera.habar.base.mvp.view.IView
import com.syrera.habar.lent.base.viewmodel.LentCreatedAttachmentViewModel

interface ILentCreatePostView : IView {

    fun fileUploaded(model: LentCreatedAttachmentViewModel)

    fun fileRemoved(idFile: Int)

    fun postCreated()

    fun postUpdated(updatedText: String,
                    updatedFileIds: Set<Int>,
                    updatedTags: List<String>,
                    updatedPreviewFileId: Int?)
}
