/*
 * Lets the presenter push loaded portions, errors and like changes back into a post adapter.
 */
package com.syrera.habar.lent.list.view

import com.syrera.habar.lent.base.viewmodel.LentPostViewModel

interface IPostsAdapter {
    fun addNewPortion(newPosts: List<LentPostViewModel>)
    fun swap(newPosts: List<LentPostViewModel>)
    fun liked(idPost: Int)
    fun loadingError()
    fun markRemoved(idPost: Int)
}
