/*
 * Backs a RecyclerView of comments held in one flat list, where replies sit next to their root
 * comment and a loader item trails the list while more pages may come. The delegates manager
 * chooses the view type and binds each item, while presenter results come back through swap,
 * addPortion, addChild and addChilds. Taps and long presses build a set of checked ids that drives
 * the view's remove action mode. Most handlers set isBlockedForChecking, and unblockChecking
 * clears it 300 ms later, so clicks in quick succession are dropped.
 */
package com.syrera.habar.lent.comment.adapter

import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.syrera.habar.HabarApp
import com.syrera.habar.R
import com.syrera.habar.lent.LentUtils
import com.syrera.habar.lent.base.viewmodel.LentCommentViewModel
import com.syrera.habar.lent.comment.presenter.ILentCommentsPresenter
import com.syrera.habar.lent.comment.view.ILentCommentsView
import com.syrera.habar.utils.SharedPrefsHelper
import com.hannesdorfmann.adapterdelegates3.AdapterDelegatesManager

class LentCommentsDelegateAdapter(
    private val view: ILentCommentsView,
    private val presenter: ILentCommentsPresenter
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val delegatesManager by lazy { AdapterDelegatesManager<List<LentCommentItem>>() }
    /**
     * While true, click and long-click handlers ignore input; it is reset only by the delayed
     * callback from unblockChecking.
     */
    var isBlockedForChecking = false
    /**
     * Turns true only in removeLoader and back to false in swap, so it tells whether the trailing
     * loader item has been dropped.
     */
    var allCommentsLoaded = false
        private set
    /**
     * Keeps onBindViewHolder from requesting the same next page twice; addPortion clears it when
     * the page arrives.
     */
    private var isLoadingPortionInProgress = false
    /**
     * When a loader item is present it is always the last element, which addPortion and
     * removeLoader rely on.
     */
    private val comments = arrayListOf<LentCommentItem>()
    private val checkedIds = hashSetOf<Int>()
    /**
     * Read once when the adapter is built, so ownership checks use that value for the adapter's
     * lifetime.
     */
    private val myId = SharedPrefsHelper.getInstance().qbUserId

    /**
     * A tap unchecks a checked comment, but checks a new one only when selection is already active
     * (checkedIds not empty) and the comment is the current user's. Deleted comments are ignored.
     */
    private val onItemClickListener: (LentCommentViewModel) -> Unit = {

        if (!isBlockedForChecking && !it.deleted) {
            if (checkedIds.contains(it.id)) {
                isBlockedForChecking = true
                uncheckComment(it.id)

            } else if (!checkedIds.isEmpty() && it.userId == myId) {
                isBlockedForChecking = true
                checkComment(it.id)
            }
        }
    }

    private val onItemLikeListener: (LentCommentViewModel) -> Unit = {
        if (it.isLiked) {
            presenter.removeMarkComment(it)

        } else {
            presenter.likeComment(it)
        }
    }

    private val onItemMenuListener: (View, LentCommentViewModel) -> Unit = { view, comment ->
        LentUtils.showReportPopupMenu(view, null, comment.id, comment.userId!!)
    }

    /**
     * Starts selection on the user's own unchecked comment. It returns true (consumed) while
     * blocked or for deleted comments, and false for foreign or already checked ones.
     */
    private val onItemLongClickListener: (LentCommentViewModel) -> Boolean = {

        if (!isBlockedForChecking && !it.deleted) {
            if (!checkedIds.contains(it.id) && it.userId == myId) {
                isBlockedForChecking = true
                checkComment(it.id)
                true

            } else false

        } else true
    }

    /**
     * The cursor is createdAtIso of the last list item whose idParent is this comment, so at least
     * one of its replies must already be in the list.
     */
    private val onLoadChildCommentsListener: (LentCommentViewModel) -> Unit = { comment ->

        val createdAtIso = comments.lastOrNull { it is LentCommentViewModel && it.idParent == comment.id }!!
            .let { (it as LentCommentViewModel).createdAtIso }
        isBlockedForChecking = true
        presenter.getChildComments(comment.id, createdAtIso)
    }

    private val onReplyListener: (LentCommentViewModel) -> Unit = { comment ->
        if (comment.userName != null && comment.userId != null && !comment.deleted) {
            // The third argument is the comment's position in the list, or -1 if it is not found.
            view.focusInputComment(comment.id, comment.userName!!, comments.indexOfFirst { it is LentCommentViewModel && it.id == comment.id })
        }
    }

    init {
        // Both comment delegates get the checkedIds set, and the root delegate also gets the
        // comments list, so they read the adapter's current state.
        delegatesManager
                .addDelegate(LentCommentClickableRootDelegate(
                        onItemClickListener, onItemLikeListener, onItemMenuListener, onItemLongClickListener, onReplyListener,
                        checkedIds, onLoadChildCommentsListener, comments))

                .addDelegate(LentCommentClickableChildDelegate(
                        onItemClickListener, onItemLikeListener, onItemMenuListener, onItemLongClickListener, onReplyListener, checkedIds))

                .addDelegate(LentCommentLoaderDelegate())
    }

    /**
     * Keeps only the items that isCommentModel accepts, then casts them so callers can read
     * comment fields.
     */
    private fun commentModels() = comments.filter { it.isCommentModel() }.map { it as LentCommentViewModel }

    fun getCheckedIds() = checkedIds.toList()

    /**
     * Replaces the whole list and appends a loader. A first page under 10 items means nothing more
     * to fetch: with 7 comments the list is 8 items, then the loader is removed, leaving 7.
     */
    fun swap(newComments: List<LentCommentViewModel>) {
        comments.clear()
        comments += newComments
        comments += LentCommentLoaderItem()
        allCommentsLoaded = false
        notifyDataSetChanged()
        unblockChecking()
        if (newComments.size < 10) removeLoader()
    }

    /**
     * Inserts before the trailing loader. With 20 comments plus the loader, to is 20, ten new
     * items fill positions 20 to 29 and the loader moves to 30. Only root comments count toward
     * the page size of 10.
     */
    fun addPortion(newComments: List<LentCommentViewModel>) {
        val to = comments.size - 1
        comments.addAll(to, newComments)
        notifyItemRangeInserted(to, newComments.size)
        isLoadingPortionInProgress = false
        if (newComments.filter { it.idParent == null }.size < 10) removeLoader()
    }

    fun addCreated(comment: LentCommentViewModel) {
        // New comments go to position 0, the top of the list.
        comments.add(0, comment)
        notifyItemInserted(0)
        unblockChecking()
    }

    /**
     * Returns null when the comment is not in the list or has no parent.
     */
    fun getParentId(idComment: Int) =
            (comments.firstOrNull { it is LentCommentViewModel && it.id == idComment } as LentCommentViewModel?)?.idParent

    /**
     * Returns the insert position, or -1 when the comment has no parent id or neither a sibling
     * nor its parent is in the list.
     */
    fun addChild(comment: LentCommentViewModel): Int {
        unblockChecking()
        if (comment.idParent == null) {
            Log.e(TAG, "Can't add child that haven't parent id")
            return -1
        }
        //добавить при совпадении parentId
        val index = comments.indexOfFirst { it is LentCommentViewModel && it.idParent == comment.idParent }
        if (index >= 0) {
            // The new reply goes in front of the first existing reply with the same parent.
            comments.add(index, comment)
            notifyItemInserted(index)
            Log.d(TAG, "adding after other childs, position = $index")
            return index
        }
        //добавить в начало child'ов по position parent'а
        val indexParent = comments.indexOfFirst { it is LentCommentViewModel && it.id == comment.idParent }
        if (indexParent < 0) return -1
        // With no sibling present, the reply takes the parent's position, pushing the parent one
        // place down.
        comments.add(indexParent, comment)
        notifyItemInserted(indexParent)
        Log.d(TAG, "adding as first child, position = $indexParent")
        unblockChecking()
        return indexParent
    }

    fun addChilds(childComments: List<LentCommentViewModel>, idParent: Int) {
        val indexParent = comments.indexOfFirst { it is LentCommentViewModel && it.id == idParent }
        // The batch takes the parent's position, so the parent moves after the new replies.
        comments.addAll(indexParent, childComments)
        notifyItemChanged(indexParent)
        notifyItemRangeInserted(indexParent, childComments.size)
        unblockChecking()
    }

    fun commentLiked(idComment: Int) {
        val index = comments.indexOfFirst { it is LentCommentViewModel && it.id == idComment }
        if (index < 0) return
        val comment = comments[index] as LentCommentViewModel
        comments.removeAt(index)
        // The item is replaced by a copy with the count raised by one; an unknown id returns
        // without change.
        comments.add(index, comment.copy(likes = comment.likes + 1, isLiked = true))
        notifyItemChanged(index)
    }

    fun commentMarkRemoved(idComment: Int) {
        val index = comments.indexOfFirst { it is LentCommentViewModel && it.id == idComment }
        if (index < 0) return
        val comment = comments[index] as LentCommentViewModel
        comments.removeAt(index)
        // Mirrors commentLiked: a copy with one like fewer and isLiked cleared.
        comments.add(index, comment.copy(likes = comment.likes - 1, isLiked = false))
        notifyItemChanged(index)
    }

    private fun removeLoader() {
        // Assumes the last element is the loader item.
        val indexLoader = comments.size - 1
        comments.removeAt(indexLoader)
        notifyItemRemoved(indexLoader)
        allCommentsLoaded = true
    }

    private fun checkComment(id: Int) {
        val index = comments.indexOfFirst { it is LentCommentViewModel && it.id == id }
        if (index >= 0) {
            checkedIds.add(id)
            notifyItemChanged(index)
        }
        // The action mode starts when the first id enters the set, and the count is refreshed on
        // every check.
        if (checkedIds.size == 1) view.startRemoveActionMode()
        view.setCountChecked(checkedIds.size)
        unblockChecking()
    }

    private fun uncheckComment(id: Int) {
        val index = comments.indexOfFirst { it is LentCommentViewModel && it.id == id }
        if (index >= 0) {
            checkedIds.remove(id)
            notifyItemChanged(index)
        }
        // Emptying the set closes the action mode; otherwise only the count is updated.
        if (checkedIds.isEmpty()) view.closeRemoveActionMode()
        else view.setCountChecked(checkedIds.size)
        unblockChecking()
    }

    fun uncheckAll() {
        // The ids are copied before clearing so the rows that were checked can still be found and
        // redrawn.
        val localCopy = checkedIds.toHashSet()
        checkedIds.clear()
        unblockChecking()
        comments.forEachIndexed { i, comment ->
            if (comment is LentCommentViewModel && localCopy.contains(comment.id)) {
                notifyItemChanged(i)
            }
        }
    }

    fun removeAllChecked() {
        // Parent reply counts are lowered first, while the checked items are still recognisable.
        // Then each checked comment is replaced in place by a placeholder, so positions never
        // shift; checkedIds is not cleared here.
        recountComments()
        val removePositions = arrayListOf<Int>()
        comments.forEachIndexed { i, comment ->
            if (comment is LentCommentViewModel && checkedIds.contains(comment.id)) {
                removePositions.add(i)
            }
        }
        removePositions.forEach { setRemoved(it) }
    }

    private fun setRemoved(position: Int) {
        val comment = comments[position] as LentCommentViewModel
        val preparedComment = comment.copy(
                body = HabarApp.getInstance().getString(R.string.CommentWasRemoved),
                deleted = true)
        comments.removeAt(position)
        comments.add(position, preparedComment)
        notifyItemChanged(position)
    }

    private fun recountComments() {
        // Each checked reply lowers its parent's countChilds by one. Root comments have a null
        // idParent, match no id and change nothing. Every checked id must still be in the list.
        checkedIds.forEach { checkedId ->
            val comment = comments.firstOrNull { it is LentCommentViewModel && it.id == checkedId }!! as LentCommentViewModel
            val indexParent = comments.indexOfFirst { it is LentCommentViewModel && it.id == comment.idParent }
            if (indexParent >= 0) {
                val parentComment = comments[indexParent] as LentCommentViewModel
                val preparedParentComment = parentComment.copy(countChilds = parentComment.countChilds - 1)
                comments.removeAt(indexParent)
                comments.add(indexParent, preparedParentComment)
                notifyItemChanged(indexParent)
            }
        }
    }

    private fun unblockChecking() {
        // The Handler is bound to the calling thread's looper; the 300 ms delay is the window
        // during which further clicks are dropped.
        Handler().postDelayed({
            isBlockedForChecking = false
        }, 300)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            delegatesManager.onCreateViewHolder(parent, viewType)

    override fun getItemCount() = comments.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        delegatesManager.onBindViewHolder(comments, position, holder)
        // The next page is requested when the item fourth from the end is bound: with 24 items
        // this is position 20. The cursor is the smallest createdAtIso among root comments, which
        // assumes at least one root comment is loaded.
        if (comments.size == position + 4 && !isLoadingPortionInProgress && !allCommentsLoaded) {
            presenter.getNextPortion(commentModels().filter { it.idParent == null }.minBy { it.createdAtIso }!!.createdAtIso)
            isLoadingPortionInProgress = true
        }
    }

    override fun getItemViewType(position: Int) = delegatesManager.getItemViewType(comments, position)

    companion object {
        val TAG = "#HABAR " + LentCommentsDelegateAdapter::class.java.simpleName
    }
}
