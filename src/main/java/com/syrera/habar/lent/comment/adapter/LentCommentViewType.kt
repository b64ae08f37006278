/*
 * The row kinds in the comment list; each delegate's isForViewType matches entries against one of
 * these.
 */
package com.syrera.habar.lent.comment.adapter

enum class LentCommentViewType {
    ROOT,
    CHILD,
    LOADER
}
