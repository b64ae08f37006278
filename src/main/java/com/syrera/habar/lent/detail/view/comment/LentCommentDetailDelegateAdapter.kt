/*
 * Shows a post's comments in a RecyclerView. It keeps its own list and hands view-type lookup,
 * holder creation and binding to a delegates manager that holds a root delegate and a child
 * delegate. swap replaces the whole list. commentLiked and commentMarkRemoved change one row in
 * place by id. Tapping like calls the presenter, and the menu button opens a report popup.
 */
package com.syrera.habar.lent.detail.view.comment

import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

import com.syrera.habar.R
import com.syrera.habar.lent.base.viewmodel.LentCommentViewModel
import com.syrera.habar.lent.comment.presenter.ILentCommentLikesPresenter
import com.syrera.habar.lent.report.view.ReportActivity
import com.hannesdorfmann.adapterdelegates3.AdapterDelegatesManager

class LentCommentDetailDelegateAdapter(
        private val presenter: ILentCommentLikesPresenter
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        val TAG: String = "#HABAR ${LentCommentDetailDelegateAdapter::class.java.simpleName}"
    }

    /**
     * The init block below is the first to read this, so the lazy initializer runs during
     * construction.
     */
    private val delegatesManager by lazy {
        AdapterDelegatesManager<List<LentCommentViewModel>>()
    }

    private val comments = ArrayList<LentCommentViewModel>()

    /**
     * Copies the items so later changes to the caller's list do not reach the adapter, then
     * redraws every row.
     */
    fun swap(newComments: List<LentCommentViewModel>) {
        comments.clear()
        comments.addAll(newComments)
        notifyDataSetChanged()
    }

    fun commentLiked(idComment: Int) {
        // Only the first comment with this id changes, and an unknown id does nothing.
        val rootPosition = comments.indexOfFirst { it.id == idComment }
        if (rootPosition < 0) return

        val rootComment = comments[rootPosition]
        comments.removeAt(rootPosition)
        // Putting the copy back at the same index keeps the row's position; for example, likes 4
        // becomes 5 with isLiked true.
        comments.add(rootPosition, rootComment.copy(likes = rootComment.likes + 1, isLiked = true))

        notifyItemChanged(rootPosition)
    }

    fun commentMarkRemoved(idComment: Int) {
        val rootPosition = comments.indexOfFirst { it.id == idComment }
        if (rootPosition < 0) return

        val rootComment = comments[rootPosition]
        comments.removeAt(rootPosition)
        // The reverse of commentLiked: likes 5 becomes 4 and isLiked becomes false.
        comments.add(rootPosition, rootComment.copy(likes = rootComment.likes - 1, isLiked = false))

        notifyItemChanged(rootPosition)
    }


    /**
     * isLiked chooses the call, so a second tap on a liked comment removes the like.
     */
    private val onItemLikeListener = { comment: LentCommentViewModel ->
        if (comment.isLiked) {
            presenter.removeMarkComment(comment)
        } else {
            presenter.likeComment(comment)
        }
    }


    private val onItemMenuListener = { view: View, comment: LentCommentViewModel ->
        val menu = PopupMenu(view.context, view)
        menu.inflate(R.menu.menu_item_report)
        menu.setOnMenuItemClickListener {
            // Only the report item opens a screen; other item ids do nothing.
            when (it.itemId) {
                R.id.report ->
                    ReportActivity.startActivity(
                            context = view.context,
                            idPost = null,
                            idComment = comment.id,
                            idViolator = comment.userId!!
                    )
            }
            // Returning true marks every menu click as handled.
            true
        }

        menu.show()
    }

    /**
     * This block must stay below both listener properties, since initializers run in source order
     * and the delegates need them set.
     */
    init {
        delegatesManager
                .addDelegate(LentCommentRootDelegate(onItemLikeListener, onItemMenuListener))
                .addDelegate(LentCommentChildDelegate(onItemLikeListener, onItemMenuListener))
    }




    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return delegatesManager.onCreateViewHolder(parent, viewType)
    }

    override fun getItemCount(): Int {
        return comments.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        delegatesManager.onBindViewHolder(comments, position, holder)
    }

    /**
     * The type is whatever the manager assigned to the first delegate that accepts this row.
     */
    override fun getItemViewType(position: Int): Int {
        return delegatesManager.getItemViewType(comments, position)
    }
}
