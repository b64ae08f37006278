/*
 * Hosts the location-sharing settings list and routes its user actions. A chat or user row opens
 * ChatSettingsAccessListActivity for that chat or user, and the create-chat row opens
 * SelectUsersActivity. The results of those screens come back through onActivityResult and are
 * forwarded to the presenter. Both screens are started for a result, so the request codes used to
 * start them must match the branches in onActivityResult.
 */
package com.syrera.habar.location.user_settings

import android.app.Activity
import android.content.Intent
import android.view.MenuItem
import android.widget.Toast

import com.arellomobile.mvp.presenter.InjectPresenter
import com.syrera.habar.R
import com.syrera.habar.base.mvp.BaseGroupieListActivity
import com.syrera.habar.chat.SelectUsersActivity
import com.syrera.habar.database.Contact
import com.syrera.habar.database.UserHelper
import com.syrera.habar.database.UserModel
import com.syrera.habar.location.FetchLocationService
import com.syrera.habar.location.user_settings.time.ChatSettingsAccessListActivity
import com.quickblox.users.model.QBUser
import com.xwray.groupie.Group

class UserSettingLocationActivity : BaseGroupieListActivity<Group>(), UserSettingLocationView {
    @InjectPresenter
    lateinit var presenter: UserSettingLocationPresenter

    override fun dispatchException(throwable: Throwable?) {
        // A null throwable makes both lookups null and returns without a toast; a throwable with
        // no localized message falls back to toString().
        val message = throwable?.localizedMessage ?: throwable?.toString() ?: return
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun initViews() {
        super.initViews()
        // Starts FetchLocationService with the application context each time initViews runs.
        startService(Intent(applicationContext, FetchLocationService::class.java))
        supportActionBar?.apply {
            title = getString(R.string.ActivityUserLocationTitle)
            elevation = 0f
            setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results and unknown request codes are all passed to the superclass
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                // result of selecting chat members
                174 -> {
                    if (data != null) {
                        val selectedContacts = data.getParcelableArrayListExtra<Contact>("KEY_CONTACTS")
                        val selectedUsers = data.getParcelableArrayListExtra<UserModel>("KEY_USERS")
                        val userList = ArrayList<QBUser>()

                        // Contacts and users are both resolved to QBUser through UserHelper, and
                        // any ID that UserHelper cannot resolve is dropped without notice.
                        for (contact in selectedContacts) {
                            UserHelper.getUserById(contact.qbUserId)?.let {
                                userList.add(it)
                            }
                        }

                        for (sampleUser in selectedUsers) {
                            UserHelper.getUserById(sampleUser.id)?.let {
                                userList.add(it)
                            }
                        }

                        val users = ArrayList(userList)
                        // getStringExtra gives null when an extra is absent, and the name and
                        // avatar URL go to createDialog as received.
                        val dialogName = data.getStringExtra("dialog_name")
                        val dialogAvatarUrl = data.getStringExtra("dialog_avatar_url")
                        presenter.createDialog(users, dialogName, dialogAvatarUrl)
                    }
                }
                // result of choosing the location access setting
                ChatSettingsAccessListActivity.REQUEST_CODE -> {
                    // The request code used by both showSelectAccessSettingsDialog overloads.
                    if (data != null) {
                        data.extras?.apply {
                            val locationSharingState = getSerializable("ARG_STATE") as LocationSharingState
                            // -1 marks a missing user ID. A user ID takes precedence, the chat ID
                            // is used only when no user ID came back, and with neither present the
                            // result is ignored.
                            val userID = getInt("ARG_USER", -1)
                            val chatID = getString("ARG_CHAT")
                            if(userID != -1){
                                presenter.onSettingsAccessSelected(locationSharingState, userID)
                            } else if (chatID != null){
                                presenter.onSettingsAccessSelected(locationSharingState, chatID)
                            }
                        }
                    }
                }
                else -> {
                    super.onActivityResult(requestCode, resultCode, data)
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun showSelectAccessSettingsDialog(chat: ChatSettingLocationItem) {
        startActivityForResult(Intent(this, ChatSettingsAccessListActivity::class.java)
                .putExtra("ARG_CHAT", chat.chat.chatId),
                ChatSettingsAccessListActivity.REQUEST_CODE)
    }

    /**
     * Puts only the user's id under ARG_USER, while the chat overload puts only chatId under
     * ARG_CHAT.
     */
    override fun showSelectAccessSettingsDialog(user: UserSettingLocationItem) {
        startActivityForResult(Intent(this, ChatSettingsAccessListActivity::class.java)
                .putExtra("ARG_USER", user.user.id),
                ChatSettingsAccessListActivity.REQUEST_CODE)
    }

    override fun navigateToCreateChat() {
        // Request code 174 is the one matched in onActivityResult for the selected chat members.
        SelectUsersActivity.startForResult(this, null, 174)
    }
}
