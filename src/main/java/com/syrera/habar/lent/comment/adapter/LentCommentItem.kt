/*
 * A comment list entry: its view type selects the delegate that draws it.
 */
package com.syrera.habar.lent.comment.adapter

interface LentCommentItem {
    val viewType: LentCommentViewType

    fun isCommentModel(): Boolean = true
}
