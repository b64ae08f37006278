/*
 * Shows the feed's start page: a few subscriptions, the user's own posts and friends' posts, each
 * in its own list with a counted title. Adapters are created with the fragment and attached to the
 * lists in initViews. onStart asks the presenter to load all three sections, and the presenter
 * answers through the ILentMainView callbacks, which swap adapter data and rewrite the titles.
 * Title rows and the add button open other screens.
 */
package com.syrera.habar.lent.main.view

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.syrera.habar.R
import com.syrera.habar.base.mvp.view.PresenterFragment
import com.syrera.habar.lent.base.viewmodel.LentPostViewModel
import com.syrera.habar.lent.base.viewmodel.LentSubscriptionViewModel
import com.syrera.habar.lent.create.view.LentCreatePostActivity
import com.syrera.habar.lent.list.view.LentListActivity
import com.syrera.habar.lent.list.view.LentMyPostsAdapter
import com.syrera.habar.lent.list.view.LentPostsAdapter
import com.syrera.habar.lent.list.view.LentUserListActivity
import com.syrera.habar.lent.main.presenter.ILentMainPresenter
import com.syrera.habar.lent.main.presenter.LentMainPresenter
import com.syrera.habar.lent.subscriptions.view.LentMainSubscriptionsAdapter
import com.syrera.habar.lent.subscriptions.view.LentSubscriptionsActivity
import com.syrera.habar.utils.SharedPrefsHelper
import kotlinx.android.synthetic.main.fragment_lent_main.*

import org.jetbrains.anko.onClick

class LentMainFragment : PresenterFragment<ILentMainPresenter>(), ILentMainView {

    private var mSubscriptionsAdapter: LentMainSubscriptionsAdapter? = null
    private var mMyPostsAdapter: LentMyPostsAdapter? = null
    private var mFriendPostsAdapter: LentPostsAdapter? = null

    /**
     * The presenter and adapters are built once at construction, before any view exists.
     */
    init {
        presenter = LentMainPresenter(this)
        mSubscriptionsAdapter = LentMainSubscriptionsAdapter()
        mMyPostsAdapter = LentMyPostsAdapter(false)
        mFriendPostsAdapter = LentPostsAdapter(true, true)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_lent_main, container, false)
    }

    override fun initViews() {
        lent_main_subscriptions_rv.apply {
            adapter = mSubscriptionsAdapter
            layoutManager = LinearLayoutManager(this@LentMainFragment.context)
            itemAnimator = null
        }

        lent_main_my_posts_rv.apply {
            adapter = mMyPostsAdapter
            layoutManager = LinearLayoutManager(this@LentMainFragment.context)
            itemAnimator = null
        }

        lent_main_friend_posts_rv.apply {
            adapter = mFriendPostsAdapter
            // A one-column grid lays the items out like a vertical list.
            layoutManager = GridLayoutManager(this@LentMainFragment.context, 1)
            itemAnimator = null
        }

        lent_main_title_wrapper.onClick {
            LentSubscriptionsActivity.start(context!!)
        }

        lent_main_my_posts_title_wrapper.onClick {
            // The own-posts screen is opened with a subscription model that carries only the
            // stored user id; its other three fields are passed as literal blank or empty strings.
            val idUser = SharedPrefsHelper.getInstance().getQbUserId()
            LentUserListActivity.start(context!!,
                                       LentSubscriptionViewModel(idUser,
                                                                 " ",
                                                                 "",
                                                                 ""))
        }

        lent_main_friend_posts_title_wrapper.onClick {
            LentListActivity.start(context!!)
        }

        lent_main_add_post_btn.onClick {
            LentCreatePostActivity.start(context!!)
        }
    }

    override fun onDestroyView() {
        // Detaching the adapters from the lists and dropping the post adapters releases them with
        // the view; later callbacks then skip those swaps through the safe calls.
        super.onDestroyView()
        lent_main_friend_posts_rv.adapter = null
        lent_main_my_posts_rv.adapter = null
        mFriendPostsAdapter = null
        mMyPostsAdapter = null
    }

    override fun onStart() {
        // Loading in onStart refreshes all three sections each time the fragment becomes visible,
        // for example on return from the create-post screen.
        super.onStart()
        presenter.loadMyPosts()
        presenter.loadSubscriptions()
        presenter.loadFriendPosts()
    }

    @SuppressLint("SetTextI18n")
    override fun subscriptionsLoaded(subscriptions: List<LentSubscriptionViewModel>) {
        // Results can arrive after the view or context is gone, so returning early avoids touching
        // destroyed views.
        if (view == null || context == null) return
        // Only the first three subscriptions are shown, while the title counts all of them, so
        // five subscriptions give three rows and a title ending in (5).
        mSubscriptionsAdapter?.swap(subscriptions.take(3))
        lent_main_title.text = "${context!!.getString(R.string.FeedMySubscriptions)} (${subscriptions.size})"
    }

    @SuppressLint("SetTextI18n")
    override fun myPostsLoaded(posts: List<LentPostViewModel>, count: Int) {
        if (view == null || context == null) return
        // Unlike the subscriptions title, the posts count comes from the presenter, not from the
        // list size.
        mMyPostsAdapter?.swap(posts)
        lent_main_my_posts_title.text = "${context!!.getString(R.string.FeedMyPosts)} ($count)"
    }

    @SuppressLint("SetTextI18n")
    override fun friendPostsLoaded(posts: List<LentPostViewModel>, count: Int) {
        if (view == null || context == null) return
        mFriendPostsAdapter?.swap(posts)
        lent_main_friend_posts_title.text = "${context!!.getString(R.string.FeedFriendPosts)} ($count)"
    }

    companion object {
        val TAG = "#HABAR ${LentMainFragment::class.java.simpleName}"
    }
}
