/*
 * Contract a post detail screen implements: removal, like and dislike results, loaded details and
 * the latest comments, plus the inherited comment-like callbacks.
 */
package com.syrera.habar.lent.detail.view

import com.syrera.habar.lent.base.model.LentPostDetailModel
import com.syrera.habar.lent.base.view.ILentCommentLikesView
import com.syrera.habar.lent.base.viewmodel.LentCommentViewModel

interface ILentDetailView : ILentCommentLikesView {

    fun postRemoved()

    fun liked()

    fun disliked()

    fun loadedDetailInfo(detailModel: LentPostDetailModel)

    fun lastCommentsLoaded(comments: List<LentCommentViewModel>)

    fun markRemoved()
}
