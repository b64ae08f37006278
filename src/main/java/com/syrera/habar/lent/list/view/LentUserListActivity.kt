/*
 * Shows the posts of one user, given as a LentSubscriptionViewModel in the launching intent.
 * initViews compares that user's id with the id stored in SharedPrefsHelper to decide whether this
 * is the current user's own feed. That choice sets the adapter, the title and whether the user
 * header is shown. onStart asks the presenter for the first posts each time the activity becomes
 * visible, and the presenter answers through lentLoaded into the chosen adapter. The same flag
 * decides whether the options menu offers creating a post.
 */
package com.syrera.habar.lent.list.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu

import com.syrera.habar.R
import com.syrera.habar.base.mvp.view.PresenterActivity
import com.syrera.habar.extensions.BundleExtractorDelegate
import com.syrera.habar.lent.base.viewmodel.LentPostViewModel
import com.syrera.habar.lent.base.viewmodel.LentSubscriptionViewModel
import com.syrera.habar.lent.create.view.LentCreatePostActivity
import com.syrera.habar.lent.list.presenter.ILentUserListPresenter
import com.syrera.habar.lent.list.presenter.LentUserListPresenter
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.extensions.makeGone

import kotlinx.android.synthetic.main.activity_lent_user_list.*

import kotlin.reflect.KProperty

class LentUserListActivity : PresenterActivity<ILentUserListPresenter>(), ILentUserListView {
    init {
        presenter = LentUserListPresenter(this)
    }

    override fun getResId(): Int = R.layout.activity_lent_user_list

    // Read from the launching intent's extras; a missing or mistyped value fails
    private var subscription: LentSubscriptionViewModel by BundleExtractorDelegate { thisRef: Activity, _: KProperty<*> ->
        val key = EXTRA_USER_SUBSCRIPTION
        val value = thisRef.intent?.extras?.get(key)
        if (value != null && value !is LentSubscriptionViewModel) {
            throw ClassCastException("Property for $key has different class type")
        }
        value as LentSubscriptionViewModel
    }

    private var mAdapter: IPostsAdapter? = null
    /**
     * Set in initViews; read there and in onCreateOptionsMenu.
     */
    private var isMyLent = true

    override fun initViews() {
        super.initViews()

        // For example, a subscription whose id equals the stored qbUserId gives true. That means
        // LentMyPostsAdapter, the my-posts title, a hidden user header and the add menu item.
        isMyLent = subscription.id == SharedPrefsHelper.getInstance().qbUserId

        mAdapter = when (isMyLent) {
            true -> {
                supportActionBar?.title = getString(R.string.FeedMyPosts)
                LentMyPostsAdapter()
            }

            false -> {
                supportActionBar?.title = getString(R.string.Feed)
                LentPostsAdapter(false, true)
            }
        }

        lent_user_posts_rv.layoutManager = LinearLayoutManager(this)
        lent_user_posts_rv.adapter = mAdapter as RecyclerView.Adapter<*>
        lent_user_posts_rv.itemAnimator = null

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        if (isMyLent) {
            lent_user_posts_userinfo.makeGone()
        } else {
            lent_user_posts_userinfo.refresh(subscription)
        }
    }

    override fun onStart() {
        super.onStart()

        // Because this runs in onStart rather than initViews, the posts are requested again
        // whenever the activity returns to the foreground, such as after LentCreatePostActivity
        // closes.
        presenter.loadFirstUserPosts(subscription.id)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)

        outState?.putParcelable(EXTRA_USER_SUBSCRIPTION, subscription)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Only the user's own feed gets the add item; for another user's feed nothing is inflated
        // here.
        if (isMyLent) {
            menuInflater.inflate(R.menu.menu_lent_my_posts, menu)

            menu.findItem(R.id.menu_lent_add).setOnMenuItemClickListener {
                LentCreatePostActivity.start(this@LentUserListActivity)

                // consume
                true
            }
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()

        mAdapter = null

        // Detaching the adapter from the RecyclerView, as well as clearing the field, leaves the
        // view without a reference to it.
        lent_user_posts_rv.adapter = null
    }

    override fun lentLoaded(posts: List<LentPostViewModel>) {
        mAdapter?.swap(posts)
    }

    companion object {
        val TAG = "#HABAR ${LentUserListActivity::class.java.simpleName}"

        fun start(context: Context, subscription: LentSubscriptionViewModel) {
            context.startActivity(Intent(context, LentUserListActivity::class.java).let {
                it.putExtra(EXTRA_USER_SUBSCRIPTION, subscription)
            })
        }

        // Extras
        const val EXTRA_USER_SUBSCRIPTION = "EXTRA_USER_SUBSCRIPTION"
    }
}
