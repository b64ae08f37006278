/*
 * Runs the text search screen, where a toolbar SearchView sends each query change and submit to
 * SearchPresenter. The presenter calls back through the SearchView methods to focus the input or
 * to open ChatActivity for a chat, or for a found message in it. Results are shown through the
 * Groupie list base class.
 */
package com.syrera.habar.search

import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.EditText
import com.arellomobile.mvp.presenter.InjectPresenter
import com.syrera.habar.R
import com.syrera.habar.base.mvp.BaseGroupieListActivity
import com.syrera.habar.chat.ChatActivity
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.MessageModel
import com.syrera.habar.extensions.showKeyboard
import com.syrera.habar.utils.extensions.makeVisibleOrInvisible
import com.xwray.groupie.Group
import kotlinx.android.synthetic.main.activity_search_text.*

class SearchActivity : BaseGroupieListActivity<Group>(), SearchView {

    // Set by the binder's bind method to a new SearchPresenter, so it must not be read before the
    // MVP library binds it.
    @InjectPresenter
    lateinit var presenter: SearchPresenter

    // Errors are only printed to the stack trace, and the user is shown nothing.
    override fun dispatchException(throwable: Throwable?) {
        throwable?.printStackTrace()
    }

    override fun initViews() {
        super.initViews()

        // Both callbacks return false, so the widget still runs its own default handling after the
        // presenter is told.
        toolbar_search_view.setOnQueryTextListener(object : android.support.v7.widget.SearchView.OnQueryTextListener{
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Calling toString on a null query gives the text "null". The change callback
                // below passes the nullable query as is.
                presenter.onQueryTextSubmit(query.toString())
                return false
            }

            override fun onQueryTextChange(query: String?): Boolean {
                presenter.onQueryTextChange(query)
                // The clear button is visible only while the query has text.
                toolbar_search_view_image_clear.makeVisibleOrInvisible(query.toString().isNotEmpty())
                return false
            }
        })
        initToolbar()
    }

    private fun initToolbar() {
        image_search_back.setOnClickListener{onBackPressed()}
        // The SearchView's inner text field is looked up by its appcompat id. The type check skips
        // the styling if that view is not an EditText.
        val searchEditText = toolbar_search_view.findViewById<View>(android.support.v7.appcompat.R.id.search_src_text)
        if (searchEditText is EditText){
            searchEditText.setTextColor(ContextCompat.getColor(this, R.color.black))
            searchEditText.setHintTextColor(ContextCompat.getColor(this, R.color.black50))
            searchEditText.hint = getString(R.string.SearchHintText)
        }
        // Keeps the search field expanded instead of collapsing it to an icon.
        toolbar_search_view.setIconifiedByDefault(false)
        // Setting the text to empty fires onQueryTextChange, so the presenter gets the empty query
        // and the clear button hides.
        toolbar_search_view_image_clear.setOnClickListener {
            val searchText = toolbar_search_view.findViewById<View>(android.support.v7.appcompat.R.id.search_src_text)
            if (searchText is EditText){
                searchText.setText("")
            }
        }
    }

    override fun focusOnSearchView() {
        toolbar_search_view.findViewById<EditText>(android.support.v7.appcompat.R.id.search_src_text).requestFocus()
        this.showKeyboard()
    }

    override fun navigateToChat(chat: ChatModel){
        ChatActivity.start(this, chat.chatId, chat, true)
    }

    // Besides the chat, ChatActivity gets the query and the message's id and date.
    override fun navigateToMessage(chat: ChatModel, message: MessageModel, query: String) {
        ChatActivity.start(this, chat.chatId, chat, query, message.id, message.date, true)
    }

    override val layoutResourceId = R.layout.activity_search_text

    companion object {

        const val REQUEST_CODE: Int = 1612

    }

}
