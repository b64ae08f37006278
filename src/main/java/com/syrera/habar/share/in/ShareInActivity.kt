/*
 * Passes search text and the done tap to ShareInPresenter and draws whatever the presenter asks
 * for: the selection count, a progress dialog, an error, or the next screen. Tapping done shows
 * the progress dialog before the presenter is told, and hideLoadingDialog or dispatchException
 * takes it down. The presenter ends the flow through showChatList or showChat, and both finish
 * this activity.
 */
package com.syrera.habar.share.`in`

import android.content.Intent
import android.support.v7.widget.SearchView
import android.widget.EditText
import com.arellomobile.mvp.presenter.InjectPresenter
import com.syrera.habar.R
import com.syrera.habar.base.mvp.BaseGroupieListActivity
import com.syrera.habar.chat.ChatActivity
import com.syrera.habar.database.ChatModel
import com.syrera.habar.extensions.showKeyboard
import com.syrera.habar.home.HomeActivity
import com.syrera.habar.utils.ui.ProgressDialogFragment
import com.xwray.groupie.Group
import kotlinx.android.synthetic.main.activity_share_in.*

/**
 * Receives what another app shares (ACTION_SEND, ACTION_SEND_MULTIPLE, or ACTION_VIEW of a
 * location) and sends it to the chats and users picked here.
 */
class ShareInActivity : BaseGroupieListActivity<Group>(), ShareInView {

    // Set by ShareInActivity$$PresentersBinder with a presenter built on this activity's intent.
    @InjectPresenter
    lateinit var presenter: ShareInPresenter

    override val layoutResourceId = R.layout.activity_share_in

    override fun initViews() {
        super.initViews()
        image_share_in_back.setOnClickListener { onBackPressed() }
        share_in_search_view.setIconifiedByDefault(false)
        share_in_search_view.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                presenter.onQueryTextSubmit(query.orEmpty())
                // Returning false lets the SearchView perform its default action as well.
                return false
            }

            override fun onQueryTextChange(query: String?): Boolean {
                // The query may be null here; it is passed on unchanged.
                presenter.onQueryTextChange(query)
                return false
            }
        })
        fab_share_in_done.setOnClickListener {
            showLoadingDialog()
            presenter.onDoneClicked()
        }
    }

    override fun focusOnSearchView() {
        // Focuses the SearchView's inner text field, found by its appcompat id, before showing the
        // keyboard.
        share_in_search_view.findViewById<EditText>(android.support.v7.appcompat.R.id.search_src_text).requestFocus()
        showKeyboard()
    }

    override fun refreshCount(all: Int, selected: Int) {
        // The string takes the selected count first, e.g. 2 of 5 picked gives (2, 5).
        tv_share_in_count.text = getString(R.string.ShareInCount, selected, all)
    }

    override fun showLoadingDialog() {
        ProgressDialogFragment.show(supportFragmentManager)
    }

    override fun hideLoadingDialog() {
        ProgressDialogFragment.hide(supportFragmentManager)
    }

    override fun showChatList() {
        // CLEAR_TOP with SINGLE_TOP brings back an existing HomeActivity in the task, removing the
        // activities above it, and hands it this intent instead of creating a new instance.
        startActivity(Intent(this, HomeActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        finish()
    }

    override fun showChat(chat: ChatModel) {
        ChatActivity.start(this, chat)
        finish()
    }

    override fun dispatchException(throwable: Throwable?) {
        // Both the progress dialog and the list's loading indicator are hidden, as either may be
        // showing, before the generic error text appears.
        throwable?.printStackTrace()
        hideLoadingDialog()
        setLoadingVisible(false)
        showMessage(getString(R.string.Errors))
    }
}
