package com.syrera.habar.search

import com.arellomobile.mvp.InjectViewState
import com.syrera.habar.base.mvp.presenter.BaseGroupieListPresenter
import com.syrera.habar.chat.adapter.DialogsAdapter
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.MessageHelper
import com.syrera.habar.database.MessageModel
import com.syrera.habar.database.UserHelper
import com.syrera.habar.database.UserModel
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.extensions.plusAssign
import com.syrera.habar.utils.SharedPrefsHelper
import com.xwray.groupie.Group
import rx.Single
import rx.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/**
 * Full-text search in the local store: chats by name, messages by text and users by name or
 * phone. Results come in three sections, each with its header, and an empty section is left out.
 */
@InjectViewState
class SearchPresenter : BaseGroupieListPresenter<Group, SearchView>() {
    private val userId = SharedPrefsHelper.getInstance().qbUserId
    private val searchSubject = PublishSubject.create<String>()
    private var query = ""

    init {
        // Typing is debounced; a submit searches at once.
        searchSubject.debounce(500L, TimeUnit.MILLISECONDS)
                .applySchedulers()
                .subscribe { search(it) }
    }

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        viewState.focusOnSearchView()
    }

    fun onQueryTextChange(query: String?) {
        searchSubject.onNext(query.orEmpty())
    }

    fun onQueryTextSubmit(query: String) {
        search(query)
    }

    private fun search(query: String) {
        this.query = query.trim()
        val text = this.query
        // A blank query matches everything, so it shows nothing instead.
        if (text.isEmpty()) {
            viewState.showData(emptyList())
            return
        }
        viewState.setLoadingVisible(true)
        subscriptions += Single.fromCallable {
            val chats = ChatHelper.search(text)
            val messages = MessageHelper.search(text)
            val users = UserHelper.search(text).filter { it.id != userId }
            section(SearchTextChatHeaderItem(), chats.map { SearchTextChatItem(DialogsAdapter.ChatViewModel(it), this::onChatClick, userId) }) +
                    section(SearchTextMessageHeaderItem(), messages.sortedByDescending { it.date }
                            .map { SearchTextMessageItem(it, this::onMessageClick, ChatHelper.getChatById(it.chatId), text) }) +
                    section(SearchTextUserHeaderItem(), users.map { SearchTextUserItem(it, this::onUserClick) })
        }
                .applySchedulers()
                .subscribe({
                    // A later query may have finished first; only the current one is shown.
                    if (text == this.query) viewState.showData(it)
                }, ::onError)
    }

    private fun onError(throwable: Throwable) {
        viewState.setLoadingVisible(false)
        viewState.dispatchException(throwable)
    }

    private fun section(header: Group, items: List<Group>): List<Group> =
            if (items.isEmpty()) emptyList() else listOf(header) + items

    private fun onChatClick(chat: ChatModel) {
        viewState.navigateToChat(chat)
    }

    private fun onMessageClick(message: MessageModel) {
        ChatHelper.getChatById(message.chatId)?.let { viewState.navigateToMessage(it, message, query) }
    }

    /**
     * Opens the private chat with the user, creating it first if there is none.
     */
    private fun onUserClick(user: UserModel) {
        val chat = ChatHelper.getPrivateDialogWithUser(user.id)
        if (chat != null) {
            viewState.navigateToChat(chat)
            return
        }
        viewState.setLoadingVisible(true)
        subscriptions += ChatHelper.createDialogWithUsers(listOf(user))
                .subscribe({
                    viewState.setLoadingVisible(false)
                    viewState.navigateToChat(ChatHelper.toChatModel(it))
                }, ::onError)
    }
}
