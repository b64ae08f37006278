package com.syrera.habar.lent.base.model

/**
 * Data class that represents response on posts request
 */
data class LentPostsResponce(
        val count: Int,
        val news: List<LentPostModel>
)
