/*
 * Holds one comment's display data and tells the comment adapter whether it renders as a reply or
 * a top-level item.
 */
package com.syrera.habar.lent.base.viewmodel

import com.syrera.habar.lent.comment.adapter.LentCommentItem
import com.syrera.habar.lent.comment.adapter.LentCommentViewType

data class LentCommentViewModel(
    val id: Int,
    val body: String,
    val userId: Int?,
    val userImg: String?,
    val userName: String?,
    val createdAt: String,
    val createdAtIso: String,
    val idParent: Int?,
    val answerId: Int?,
    val answerName: String?,
    val countChilds: Int,
    val deleted: Boolean,
    val likes: Int,
    val isLiked: Boolean,
    val isMyComment: Boolean
) : LentCommentItem {
    /**
     * Any non-null idParent, including 0, gives CHILD; only null gives ROOT.
     */
    override val viewType: LentCommentViewType
        get() = idParent?.run { LentCommentViewType.CHILD } ?: LentCommentViewType.ROOT
}
