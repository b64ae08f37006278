/*
 * Builds the location-sharing settings list and applies changes made from it. The list holds one
 * item per stored user except the current one, sorted by full name, then one per group chat,
 * sorted by name, then a create-chat item. Each item carries an allowed flag and a summary text.
 * Choosing a setting for a user or chat saves the status, gets that chat's dialog and sends it a
 * location-right message through ChatInteractor, then calls fetch again. createDialog builds a
 * group dialog, announces it by system message and reloads the list once the dialog is saved.
 */
package com.syrera.habar.location.user_settings

import android.os.Bundle
import com.arellomobile.mvp.InjectViewState
import com.syrera.habar.R
import com.syrera.habar.base.mvp.presenter.BaseGroupieListPresenter
import com.syrera.habar.chat.interactors.ChatInteractor
import com.syrera.habar.chat.managers.DialogsManager
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.UserHelper
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.location.user_settings.LocationSharingStatus.ALLOW
import com.syrera.habar.location.user_settings.LocationSharingStatus.ALLOW_BEFORE
import com.syrera.habar.location.user_settings.LocationSharingStatus.DENIED
import com.syrera.habar.utils.ResourceUtils
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.getDate
import com.syrera.habar.utils.toLocationRightType
import com.quickblox.chat.QBChatService
import com.quickblox.chat.QBSystemMessagesManager
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBDialogType
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.users.model.QBUser
import com.xwray.groupie.Group
import rx.Single

@InjectViewState
class UserSettingLocationPresenter : BaseGroupieListPresenter<Group, UserSettingLocationView>() {

    /**
     * fetch starts during construction, before the two fields below are set up; fetch and its
     * callbacks use neither of them.
     */
    init {
        fetch()
    }

    private val dialogsManager by lazy { DialogsManager.getInstance() }
    /**
     * Obtained from QBChatService on the first successful createDialog and reused after that.
     */
    private var systemMessagesManager: QBSystemMessagesManager? = null

    private fun fetch() {
        // The database reads happen only when the Single is subscribed. An exception thrown
        // inside, such as a missing saved user, reaches dispatchException instead of crashing.
        val single = Single.fromCallable {
            // The current user is not listed
            val users = UserHelper.getUsers()
                    .filter {
                        it.id != SharedPrefsHelper.getInstance().qbUser!!.id
                    }
                    .sortedBy {
                        it.fullName
                    }
            val chats = ChatHelper.getChats()
                    .filter {
                        // Only group dialogs are listed here; private chats are handled through
                        // their user's item.
                        it.type == QBDialogType.GROUP.code
                    }
                    .sortedBy {
                        it.name
                    }
            users to chats
        }
                .map { (users, chats) ->
                    val userItems = users.map { user ->
                        val userLocationSharingStatus =
                                user.getLocationSharingStatus()
                        // ALLOW and ALLOW_BEFORE both count as allowed, so only DENIED shows as
                        // off. Because the when is exhaustive over the enum, a new status will not
                        // compile until it is handled here and below.
                        val (isAllowed, summary) = when (userLocationSharingStatus) {
                            ALLOW -> true to ResourceUtils.getString(userLocationSharingStatus.resId, *userLocationSharingStatus.args)
                            ALLOW_BEFORE -> true to ResourceUtils.getString(userLocationSharingStatus.resId, *userLocationSharingStatus.args)
                            DENIED -> false to ResourceUtils.getString(userLocationSharingStatus.resId, *userLocationSharingStatus.args)
                        }

                        // The expected function type selects the onItemClicked overload that takes
                        // a UserSettingLocationItem.
                        UserSettingLocationItem(user, summary, isAllowed, this::onItemClicked)
                    }
                    val chatItems = chats.map { chat ->
                        val chatLocationSharingStatus = chat.getLocationSharingStatus()
                        val (isAllowed, summary) = when (chatLocationSharingStatus) {
                            ALLOW -> true to ResourceUtils.getString(chatLocationSharingStatus.resId, *chatLocationSharingStatus.args)
                            ALLOW_BEFORE -> true to ResourceUtils.getString(chatLocationSharingStatus.resId, *chatLocationSharingStatus.args)
                            DENIED -> false to ResourceUtils.getString(chatLocationSharingStatus.resId, *chatLocationSharingStatus.args)
                        }
                        ChatSettingLocationItem(chat, summary, isAllowed, this::onItemClicked)
                    }
                    // The user items come before the chat items, and the create-chat item is
                    // appended last.
                    userItems + chatItems
                }
                .map {
                    it + UserSettingLocationCreateChatItem(this::onCreateChatClicked)
                }
                .applySchedulers()
        run {
            single.subscribe(viewState::showData, viewState::dispatchException)
        }
    }

    internal fun onCreateChatClicked() {
        // The view handles navigation; the presenter does no work here.
        viewState.navigateToCreateChat()
    }

    private fun onItemClicked(user: UserSettingLocationItem) {
        viewState.showSelectAccessSettingsDialog(user)
    }

    private fun onItemClicked(chat: ChatSettingLocationItem) {
        viewState.showSelectAccessSettingsDialog(chat)
    }

    /**
     * Runs four steps in order: save the status for userId, find or create the private dialog,
     * send the location-right message, then reload. Any step that fails ends in the error handler.
     */
    fun onSettingsAccessSelected(state: LocationSharingState, userId: Int) {
        viewState.setLoadingVisible(true)

        run {
            setLocationSharingStatus(userId, state)
                    .andThen(Single.fromCallable {
                        // The existence check runs only after the status is saved, because andThen
                        // waits for the Completable to finish.
                        ChatHelper.hasPrivateDialogWithUser(userId)
                    })
                    .flatMap {
                        if (it) {
                            Single.fromCallable {
                                ChatHelper.getPrivateDialogWithUser(userId)
                                    ?: error("Cannot get dialog for userId $userId")
                            }
                                    .map {
                                        // The stored dialog record provides only its chatId; the
                                        // QBChatDialog object is looked up in the qbChatDialogs
                                        // cache, and a cache miss raises an error.
                                        ChatHelper.qbChatDialogs[it.chatId]
                                                ?: error("Cannot get dialog for userId $userId")
                                    }
                        } else {
                            // With no private dialog yet, one is created with this single user, so
                            // the message has a dialog to go to.
                            UserHelper.getUserModelById(userId)?.let {
                                ChatHelper.createDialogWithUsers(listOf(it))
                            }
                        }
                    }
        }
                .applySchedulers()
                .flatMap { chat ->
                    ChatInteractor(context, chat)
                            .sendLocationRightMessage(
                                    state.toLocationRightType(),
                                    state.getDate()
                            )
                            .toSingleDefault(true)
                }
                .subscribe({
                    viewState.setLoadingVisible(false)
                    // The list is rebuilt so the item shows the newly saved status and summary.
                    fetch()
                }, {
                    // The loading indicator is hidden on failure as well, so it never stays
                    // visible.
                    it.printStackTrace()
                    viewState.setLoadingVisible(false)
                    viewState.dispatchException(it)
                })

    }

    /**
     * Unlike the user overload, this never creates a dialog. The chat must already be in
     * qbChatDialogs, or the chain fails after the status has been saved.
     */
    fun onSettingsAccessSelected(state: LocationSharingState, chatId: String) {
        viewState.setLoadingVisible(true)

        run {
            chatId.setLocationSharingStatus(state)
                    .andThen(Single.fromCallable {
                        ChatHelper.qbChatDialogs[chatId]
                                ?: error("Cannot get dialog for chat $chatId")
                    })
        }
                .applySchedulers()
                .flatMap { chat ->
                    ChatInteractor(context, chat)
                            .sendLocationRightMessage(
                                    state.toLocationRightType(),
                                    state.getDate()
                            )
                            .toSingleDefault(true)
                }
                .subscribe({
                    viewState.setLoadingVisible(false)
                    fetch()
                }, {
                    it.printStackTrace()
                    viewState.setLoadingVisible(false)
                    viewState.dispatchException(it)
                })

    }

    fun createDialog(
            selectedUsers: ArrayList<QBUser>,
            name: String,
            url: String?
    ) {
        viewState.setLoadingVisible(true)

        // Uses a callback instead of Rx; the loading indicator is cleared in both branches.
        ChatHelper.createDialogWithSelectedUsers(selectedUsers, object : QBEntityCallback<QBChatDialog> {
            override fun onSuccess(dialog: QBChatDialog, args: Bundle) {

                // The manager is fetched only when first needed and then kept for later group
                // creations.
                if (systemMessagesManager == null) {
                    systemMessagesManager = QBChatService.getInstance().systemMessagesManager
                }

                // Other members are told about the new dialog by a system message.
                dialogsManager.sendSystemMessageAboutCreatingDialog(
                        systemMessagesManager,
                        dialog
                )

                // Reload, once it is stored, so the new chat shows up in the list.
                ChatHelper.saveDialog(dialog).subscribe({ fetch() }, viewState::dispatchException)

                // The indicator is hidden as soon as the save starts, not when it ends, so the
                // list can refresh a little later.
                viewState.setLoadingVisible(false)
            }

            override fun onError(e: QBResponseException) {
                viewState.setLoadingVisible(false)
                // Every creation error shows the same generic text, and the exception itself is
                // not passed to dispatchException.
                viewState.showMessage(ResourceUtils.getString(R.string.Errors))
            }

        }, name, url)
    }
}
