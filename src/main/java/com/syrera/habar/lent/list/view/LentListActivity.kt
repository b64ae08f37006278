/*
 * Screen that shows the post list in a RecyclerView backed by LentPostsAdapter. The
 * LentListPresenter created in init requests the first posts, and lentLoaded swaps them into the
 * adapter, replacing whatever was shown before.
 */
package com.syrera.habar.lent.list.view

import android.content.Context
import android.content.Intent
import android.support.v7.widget.LinearLayoutManager
import com.syrera.habar.R
import com.syrera.habar.base.mvp.view.PresenterActivity
import com.syrera.habar.lent.base.viewmodel.LentPostViewModel
import com.syrera.habar.lent.list.presenter.ILentListPresenter
import com.syrera.habar.lent.list.presenter.LentListPresenter
import kotlinx.android.synthetic.main.activity_lent_list.*

class LentListActivity : PresenterActivity<ILentListPresenter>(), ILentListView{

    companion object {
        val TAG = "#HABAR " + LentListActivity::class.java.simpleName

        fun start(context: Context){
            context.startActivity(Intent(context, LentListActivity::class.java))
        }
    }

    init {
        presenter = LentListPresenter(this)
    }

    private var mAdapter: LentPostsAdapter? = null

    override fun getResId(): Int = R.layout.activity_lent_list

    override fun initViews() {
        super.initViews()
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mAdapter = LentPostsAdapter(true)
        lent_posts_rv.adapter = mAdapter
        lent_posts_rv.layoutManager = LinearLayoutManager(this)
        lent_posts_rv.itemAnimator = null
    }

    override fun onStart() {
        super.onStart()
        // Runs every time the screen returns to the foreground, so the list reloads from the first
        // page each time.
        presenter.loadFirstLentPosts()
    }

    override fun onDestroy() {
        super.onDestroy()
        // With the reference cleared, any later lentLoaded call does nothing because of the safe
        // call.
        mAdapter = null
        lent_posts_rv.adapter = null
    }

    override fun lentLoaded(posts: List<LentPostViewModel>) {
        mAdapter?.swap(posts)
    }
}
