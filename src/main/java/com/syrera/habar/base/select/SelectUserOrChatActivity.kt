/*
 * Lets the user pick users and group chats on two tabs and returns their ids to the caller. Both
 * fragments are created lazily and shared: the pager shows them, and the select and count handlers
 * read the isSelected flags in their datasets directly. Pressing the send button packs the chosen
 * ids into SelectedItems and finishes with RESULT_OK.
 */
package com.syrera.habar.base.select

import android.app.Activity
import android.content.Intent
import android.support.design.widget.CoordinatorLayout
import android.view.LayoutInflater
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.base.BaseActivity
import com.syrera.habar.base.ViewPagerAdapter
import com.syrera.habar.utils.ui.behavior.FabHideOnScrollBehavior
import kotlinx.android.synthetic.main.activity_select_user_or_chat.*

class SelectUserOrChatActivity : BaseActivity() {
    override fun getResId() = R.layout.activity_select_user_or_chat

    private val usersFragment: UsersFragment by lazy { UsersFragment() }

    private val groupsFragment: GroupsFragment by lazy { GroupsFragment() }

    private lateinit var viewPagerAdapter: ViewPagerAdapter

    fun onSelectClick() {
        // User ids and chat ids are kept in separate lists, in dataset order, and a list is empty
        // when nothing on its tab is selected.
        val selectables = SelectedItems(
                usersFragment.dataset.filter { it.isSelected }.map { it.userModel.id },
                groupsFragment.dataset.filter { it.isSelected }.map { it.chatModel.chatId }
        )

        // The caller reads the result under the "qb_users" key, even though it holds the chosen
        // chats as well as the users.
        val intent = Intent().putExtra("qb_users", selectables)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun initViews() {
        toolbar_title.setText(R.string.ChooseUsers)
        iv_toolbar_back.setOnClickListener { finish() }
        fab_send_postcard.setOnClickListener{ onSelectClick() }

        initViewPager()
    }

    private fun initViewPager() {
        viewPagerAdapter = ViewPagerAdapter(supportFragmentManager)

        viewPagerAdapter.addPage(usersFragment, "")
        viewPagerAdapter.addPage(groupsFragment, "")

        // The tabs are filled from the adapter once it is assigned on the next step, so the
        // custom-view loop has to run after that assignment.
        tablayout.setupWithViewPager(view_pager)

        view_pager.adapter = viewPagerAdapter

        val tabCount = viewPagerAdapter.count

        for (i in 0 until tabCount) {
            // Each tab gets an inflated view whose text comes from the adapter's page title, and
            // both pages were added with empty titles above.
            val tabCustomView = LayoutInflater.from(this).inflate(R.layout.view_tab, null)
            val tvTabTitle = tabCustomView.findViewById(R.id.tv_tab_name) as TextView
            tvTabTitle.text = viewPagerAdapter.getPageTitle(i)
            // getTabAt can return null, and that tab then keeps its default view.
            tablayout.getTabAt(i)?.customView = tabCustomView
        }
    }

    // The send button is shown (and hides on scroll) only while at least one item is selected
    fun onItemsCountChanged() {
        var oneIsSelected = usersFragment.dataset.any { it.isSelected }
        oneIsSelected = oneIsSelected || groupsFragment.dataset.any { it.isSelected }

        if (oneIsSelected) {
            fab_send_postcard.show()
            val params = fab_send_postcard.layoutParams as? CoordinatorLayout.LayoutParams
            // The scroll behavior is attached only while something is selected and is removed
            // otherwise. If the button is not in a CoordinatorLayout, the safe cast gives null and
            // the behavior is left as it was.
            params?.behavior = FabHideOnScrollBehavior()
        }else{
            fab_send_postcard.hide()
            val params = fab_send_postcard.layoutParams as? CoordinatorLayout.LayoutParams
            params?.behavior = null
        }
    }
}
