/*
 * Base RecyclerView adapter that pages posts in portions of POSTS_PORTION_SIZE and shows a
 * trailing loading row while more may exist. Binding a row near the end asks
 * LentPostItemListPresenter for the next portion. The presenter answers through addNewPortion or
 * loadingError, and both clear the in-progress flag. swap replaces the whole list, while liked and
 * markRemoved rewrite one post's like state and store its new count through the presenter.
 */
package com.syrera.habar.lent.list.view

import android.os.Handler
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syrera.habar.R
import com.syrera.habar.lent.base.viewmodel.LentPostViewModel
import com.syrera.habar.lent.list.presenter.LentPostItemListPresenter
import com.syrera.habar.utils.Toaster
import com.leocardz.link.preview.library.TextCrawler

abstract class AbstractLentPostAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), IPostsAdapter{

    companion object {
        val TAG = "#HABAR " + AbstractLentPostAdapter::class.java.simpleName

        protected enum class ViewTypes(val i: Int){
            POST(0),
            LOADING(1)
        }

        /**
         * Page size for each request; a reply shorter than this marks the list complete.
         */
        const val POSTS_PORTION_SIZE = 10
    }

    protected val posts = ArrayList<LentPostViewModel>(POSTS_PORTION_SIZE + 6)
    private var isAllPostsLoaded = false
    /**
     * Blocks a second request for a portion while one is still pending.
     */
    private var isLoadingPortionInProgress = false
    protected val presenter = LentPostItemListPresenter(this)

    protected val urlPreviewsProcesses = ArrayList<TextCrawler>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.item_lent_comment_loader, parent, false)
        return LentPostLoaderViewHolder(itemView)
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Fires when the row three from the end is bound: with 10 posts, binding position 7
        // requests the portion at offset 10.
        if(position == posts.size - 3 && !isLoadingPortionInProgress && !isAllPostsLoaded){
            isLoadingPortionInProgress = true
            presenter.loadNewPortion(posts.size)
        }
    }

    override fun swap(newPosts: List<LentPostViewModel>) {
        posts.clear()
        posts.addAll(newPosts)
        notifyDataSetChanged()
        // A second full refresh is posted 300 ms later on the calling thread's Handler.
        Handler().postDelayed({ notifyDataSetChanged() }, 300)
        // A reply shorter than a full portion means there is nothing more to fetch, so 7 posts
        // leave no loading row.
        isAllPostsLoaded = newPosts.size < POSTS_PORTION_SIZE
    }

    override fun addNewPortion(newPosts: List<LentPostViewModel>) {
        val startPosition = posts.size
        posts.addAll(newPosts)
        notifyItemRangeInserted(startPosition, newPosts.size)
        isLoadingPortionInProgress = false
        if(newPosts.size < POSTS_PORTION_SIZE){
            // After the append, the loading row sits at index posts.size, so that row is removed.
            notifyItemRemoved(posts.size)
            isAllPostsLoaded = true
        }
    }

    override fun loadingError(){
        isLoadingPortionInProgress = false
        Toaster.shortToast(R.string.no_connection_with_server)
    }

    override fun liked(idPost: Int) {
        val pos = posts.indexOfFirst { it.id == idPost }
        if(pos < 0){
            return
        }
        // Raises the count by one but never below 1, so 4 becomes 5.
        val newLikes = Math.max(posts[pos].likes + 1, 1)
        val newValue = posts[pos].copy(likes = newLikes, isLiked = true)
        updateInArray(pos, newValue)
        presenter.saveLocalLikes(idPost, newLikes)
    }



    override fun markRemoved(idPost: Int) {
        val pos = posts.indexOfFirst { it.id == idPost }
        if(pos < 0){
            return
        }
        // Clamped at zero, so a count of 0 stays 0 instead of becoming -1.
        val newLikes = Math.max(posts[pos].likes - 1, 0)
        val newValue = posts[pos].copy(likes = newLikes, isLiked = false)
        updateInArray(pos, newValue)
        presenter.saveLocalLikes(idPost, newLikes)
    }

    /**
     * Adds one extra row for the loader until all posts are loaded.
     */
    override fun getItemCount(): Int = if(isAllPostsLoaded) posts.size else posts.size + 1

    override fun getItemViewType(position: Int): Int =
            if(position == posts.size) ViewTypes.LOADING.i else ViewTypes.POST.i

    inner class LentPostLoaderViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        super.onViewDetachedFromWindow(holder)
        if(holder is LentPostsAdapter.LentPostViewHolder){
            holder.detach()
        }
        if(holder is LentMyPostsAdapter.LentMyPostViewHolder){
            holder.detach()
        }
    }



    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        cancelPreviewLoading()
    }

    private fun cancelPreviewLoading() {
        for(crawler in urlPreviewsProcesses){
            crawler.cancel()
        }
        urlPreviewsProcesses.clear()
    }

    /**
     * Swaps the element in place and redraws only that row.
     */
    private fun updateInArray(pos: Int, newValue: LentPostViewModel){
        posts.removeAt(pos)
        posts.add(pos, newValue)
        notifyItemChanged(pos)
    }

}
