/*
 * Provides a search screen with two result lists, users and tags, and a tab layout that switches
 * between them. The search view's text goes to the presenter through one of its two search calls,
 * chosen by the selected tab. The presenter answers through foundSubscriptions and foundTags,
 * which replace the matching adapter's rows, and through subscribed and unsubscribed, which update
 * single user rows. mCurrentPosition and mCurrentRv track the selected tab and its visible list.
 * onDestroy drops the adapters, so callbacks that arrive after it do nothing because of the
 * null-safe calls.
 */
package com.syrera.habar.lent.main.view

import android.graphics.Color
import android.graphics.PorterDuff
import android.support.design.widget.TabLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.view.View

import com.syrera.habar.R
import com.syrera.habar.base.mvp.view.PresenterActivity
import com.syrera.habar.lent.base.model.LentTagSearchModel
import com.syrera.habar.lent.base.viewmodel.LentSubscriptionViewModel
import com.syrera.habar.lent.main.presenter.ILentSearchPresenter
import com.syrera.habar.lent.main.presenter.LentSearchPresenter
import com.syrera.habar.lent.subscriptions.view.LentFullSubscriptionsAdapter
import com.syrera.habar.utils.extensions.hideKeyboard
import com.syrera.habar.utils.extensions.makeGone
import com.syrera.habar.utils.extensions.makeInvisible
import com.syrera.habar.utils.extensions.makeVisible

import kotlinx.android.synthetic.main.activity_lent_search.*

import org.jetbrains.anko.onClick

class LentSearchActivity : PresenterActivity<ILentSearchPresenter>(), ILentSearchView {

    init {
        // Set in init so the presenter exists before initViews passes it to the users adapter and
        // before onStart searches with it.
        presenter = LentSearchPresenter(this)
    }

    /**
     * List currently shown; a tab switch hides it before it is replaced.
     */
    private var mCurrentRv: View? = null
    private var mTagsAdapter: LentTagsAdapter? = null
    private var mSubscriptionsAdapter: LentFullSubscriptionsAdapter? = null
    /**
     * Starts on the users tab, which matches the users list that initViews makes current.
     */
    private var mCurrentPosition = LentSearchActivity.POSITION_SEARCH_USERS

    override fun getResId() = R.layout.activity_lent_search

    override fun initViews() {
        super.initViews()

        // Opens the search field expanded and focused, so typing can start at once.
        lent_search_view.isFocusable = true
        lent_search_view.isIconified = false
        lent_search_view.requestFocusFromTouch()

        lent_search_back_btn.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
        lent_search_back_btn.onClick {
            this@LentSearchActivity.hideKeyboard()
            onBackPressed()
        }

        lent_search_clear_btn.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
        lent_search_clear_btn.onClick { lent_search_view.setQuery("", false) }

        // Both submit and every text change run a search, so results follow each keystroke.
        // Returning false leaves the default SearchView handling in place.
        lent_search_view.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                search(query)
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                search(newText)
                toggleClearBtn(newText)
                return false
            }
        })

        // USERS
        mSubscriptionsAdapter = LentFullSubscriptionsAdapter(presenter)
        lent_search_users_rv.adapter = mSubscriptionsAdapter
        lent_search_users_rv.layoutManager = LinearLayoutManager(this)
        // Rows are swapped in without change animations.
        lent_search_users_rv.itemAnimator = null

        // TAGS
        mTagsAdapter = LentTagsAdapter()
        lent_search_tags_rv.adapter = mTagsAdapter
        lent_search_tags_rv.layoutManager = LinearLayoutManager(this)
        lent_search_tags_rv.itemAnimator = null

        mCurrentRv = lent_search_users_rv

        lent_search_tab_layout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            // Hides the old list, picks the new one by tab position, then reruns the current query
            // so the new list matches it. A position other than 0 or 1 leaves mCurrentRv
            // unchanged, so the old list is shown again.
            override fun onTabSelected(tab: TabLayout.Tab) {
                mCurrentRv?.makeGone()
                mCurrentPosition = tab.position

                when (mCurrentPosition) {
                    LentSearchActivity.POSITION_SEARCH_USERS -> mCurrentRv = lent_search_users_rv
                    LentSearchActivity.POSITION_SEARCH_TAG -> mCurrentRv = lent_search_tags_rv
                }

                search(lent_search_view.query.toString())
                mCurrentRv?.makeVisible()
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()

        mSubscriptionsAdapter = null
        mTagsAdapter = null
        mCurrentRv = null
    }

    override fun onStart() {
        super.onStart()

        // On every start this refreshes the user results with the current query, whichever tab is
        // selected.
        presenter.searchUsers(lent_search_view.query.toString())
    }

    override fun foundSubscriptions(subscriptions: List<LentSubscriptionViewModel>) {
        mSubscriptionsAdapter?.swap(subscriptions)
    }

    override fun foundTags(tags: List<LentTagSearchModel>) {
        mTagsAdapter?.swap(tags)
    }

    override fun subscribed(idUser: Int) {
        mSubscriptionsAdapter?.wasSubscribed(idUser)
    }

    override fun unsubscribed(idUser: Int) {
        mSubscriptionsAdapter?.wasUnsubscribed(idUser)
    }

    private fun toggleClearBtn(newText: String) {
        // Invisible rather than gone, so the button keeps its space in the layout.
        if (newText.isEmpty()) lent_search_clear_btn.makeInvisible() else lent_search_clear_btn.makeVisible()
    }

    private fun search(searchStr: String) {
        // Any position other than the two constants runs no search.
        when (mCurrentPosition) {
            LentSearchActivity.POSITION_SEARCH_USERS -> presenter.searchUsers(searchStr)
            LentSearchActivity.POSITION_SEARCH_TAG -> {
                // tags are only searched from two characters on
                if (searchStr.length >= 2) {
                    presenter.searchTags(searchStr)
                } else {
                    // With a one-letter query such as "a", old tag results from a longer query are
                    // removed instead of being left on screen.
                    mTagsAdapter?.clear()
                }
            }
        }
    }

    companion object {
        val TAG = "#HABAR ${LentSearchActivity::class.java.simpleName}"
        /**
         * These values match the tab positions reported by the tab layout.
         */
        const val POSITION_SEARCH_USERS = 0
        const val POSITION_SEARCH_TAG = 1
    }
}
