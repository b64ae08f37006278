/*
 * Holds one post's detail data (text, author id, counters, attachments, reaction flags, tags) and
 * can be built from a post model.
 */
package com.syrera.habar.lent.base.viewmodel

data class LentPostDetailViewModel(
    val id: Int,
    val text: String,
    val userId: Int,

    val createdAt: String = "",
    val updatedAt: String = "",
    val likes: Int = 0,
    val dislikes: Int = 0,
    val comments: Int = 0,
    val reposts: Int = 0,
    val files: List<LentAttachmentViewModel> = emptyList(),
    val isLiked: Boolean = false,
    val isDisliked: Boolean = false,
    val tags: List<String> = listOf()
) {

    /**
     * Copies the model's fields in positional order; tags are not passed, so they stay an empty
     * list.
     */
    constructor(model: LentPostViewModel) : this(
        model.id,
        model.text,
        model.userId,
        model.createdAt,
        model.updatedAt,
        model.likes,
        model.dislikes,
        model.comments,
        model.reposts,
        model.files,
        model.isLiked,
        model.isDisliked
    )
}
