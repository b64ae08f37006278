/*
 * A placeholder entry that shows as a LOADER row and reports that it is not a comment model.
 */
package com.syrera.habar.lent.comment.adapter

class LentCommentLoaderItem : LentCommentItem {
    override val viewType: LentCommentViewType
        get() = LentCommentViewType.LOADER

    override fun isCommentModel(): Boolean = false
}
