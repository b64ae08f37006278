/*
 * View callbacks reporting, by id, that a comment was liked or had its mark removed.
 */
package com.syrera.habar.lent.base.view

import com.syrera.habar.base.mvp.view.IView

interface ILentCommentLikesView : IView {
    fun commentLiked(idComment: Int)
    fun commentMarkRemoved(idComment: Int)
}
