/*
 * Lets the user pick contacts and app users, either to create a new group chat or to add people to
 * the chat passed in the launching intent. After a successful session, loadUsersFromQb merges
 * contacts from the local database with the known users into the shared `data` list. Both adapters
 * draw from that list, and each model's own `selected` flag holds the selection. The next button
 * either goes through SetGroupNameActivity and relays its result, or returns the selection
 * straight to the caller when an existing chat is being edited.
 */
package com.syrera.habar.chat

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.ImageView
import com.syrera.habar.R
import com.syrera.habar.base.SessionChatBaseActivity
import com.syrera.habar.chat.adapter.SelectAdapter
import com.syrera.habar.chat.adapter.SelectedAdapter
import com.syrera.habar.chat.groupname.SetGroupNameActivity
import com.syrera.habar.database.ChatModel
import com.syrera.habar.database.ContactHelper
import com.syrera.habar.database.SelectContactViewModel
import com.syrera.habar.database.SelectUserViewModel
import com.syrera.habar.database.SelectViewModel
import com.syrera.habar.database.UserHelper
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.events.AnalyticsService.Companion.EventsNames
import com.syrera.habar.extensions.BundleExtractorDelegate
import com.syrera.habar.utils.SharedPrefsHelper
import kotlinx.android.synthetic.main.activity_select_users.*
import org.jetbrains.anko.onClick
import org.json.JSONObject
import rx.Observable
import kotlin.reflect.KProperty

class SelectUsersActivity : SessionChatBaseActivity() {

    companion object {
        /**
         * Request code that lets onActivityResult recognise replies from SetGroupNameActivity.
         */
        private val REQUEST_GROUP_NAME = 1234
        /**
         * Stores the chat under "KEY_CHAT", which the chatModel delegate reads back, so the opened
         * screen runs in editing mode. When fr is non-null, the result goes to that fragment
         * instead of the activity.
         */
        fun startForResult(activity: Activity, fr: Fragment?, code: Int, chatModel: ChatModel) {
            val intent = Intent(activity, SelectUsersActivity::class.java)
            intent.putExtra("KEY_CHAT", chatModel)

            if (fr != null) {
                fr.startActivityForResult(intent, code)
            } else {
                activity.startActivityForResult(intent, code)
            }
        }

        /**
         * Adds no chat extra, so chatModel stays null and the screen creates a new group.
         */
        fun startForResult(activity: Activity, fr: Fragment?, code: Int) {
            val intent = Intent(activity, SelectUsersActivity::class.java)
            if (fr != null) {
                fr.startActivityForResult(intent, code)
            } else {
                activity.startActivityForResult(intent, code)
            }
        }
    }

    /**
     * Both adapters are assigned in initViews, and the search listeners and loadUsersFromQb use
     * them, so initViews must run before either.
     */
    private lateinit var adapterSelect: SelectAdapter
    private lateinit var adapterSelected: SelectedAdapter

    /**
     * Master list behind both adapters; search results and the selected strip are filtered views
     * of it.
     */
    private val data: ArrayList<SelectViewModel> = ArrayList()
    // Chat passed in the launching intent; present only when adding users to an existing chat
    private val chatModel: ChatModel? by BundleExtractorDelegate { thisRef: Activity, _: KProperty<*> ->
        val key = "KEY_CHAT"
        // Yields null when the intent has no extras, and throws if the stored value is some other
        // type.
        val value = thisRef.intent?.extras?.get(key)
        if (value != null && value !is ChatModel) {
            throw ClassCastException("Property for $key has different class type")
        }
        value as ChatModel?
    }
    /**
     * Computed once, on first use, from the extra the screen was started with.
     */
    private val isEditingChat by lazy { chatModel != null }
    private val titleResId by lazy { if (isEditingChat) R.string.SelectUsersAddToChat else R.string.SelectUsersCreateChat }
    /**
     * The subtitle is set only when creating a new chat, never in editing mode.
     */
    private val subTitle by lazy { R.string.SelectUsersAddToChat }
    private lateinit var searchView: SearchView
    override fun initViews() {
        initToolbar()

        fabNext.onClick {
            // Splits the selected models by subtype, so contacts and users travel in separate
            // parcelable lists.
            val selectedContacts = data.filter { it.selected && it is SelectContactViewModel }.map { (it as SelectContactViewModel).contact }
            val selectedUsers = data.filter { it.selected && it is SelectUserViewModel }.map { (it as SelectUserViewModel).user }

            // A new chat needs a name first; the reply arrives in onActivityResult, which then
            // finishes this screen.
            if (!isEditingChat) {
                val intent = Intent(this, SetGroupNameActivity::class.java)
                        .putParcelableArrayListExtra("KEY_CONTACTS", ArrayList(selectedContacts))
                        .putParcelableArrayListExtra("KEY_USERS", ArrayList(selectedUsers))
                startActivityForResult(intent, REQUEST_GROUP_NAME)
            } else {
                // In editing mode there is no name or avatar to send, so only the selection is
                // returned.
                passResultToCallerActivity(null, null)
            }

        }


        // Tapping a chip in the strip clears its flag in data, redraws the full list and rebuilds
        // the strip from every model still selected.
        adapterSelected = object : SelectedAdapter(this, onClick = { contactVM ->
            val ind = data.indexOfFirst { it.id == contactVM.id }
            data[ind].selected = false
            adapterSelect.notifyDataSetChanged()
            adapterSelected.animateTo(data.filter { it.selected })
        }) {
            override fun animateTo(models: List<SelectViewModel>) {
                super.animateTo(models)
                // The button needs at least two people: with one selected it is GONE, with two it
                // is VISIBLE.
                fabNext.visibility = if (models.size < 2) View.GONE else View.VISIBLE
            }

        }
        // Tapping a row only ever selects; deselecting is done from the strip. An id not found in
        // data changes nothing.
        adapterSelect = SelectAdapter(this, onClick = { contactVM ->
            val ind = data.firstOrNull { it.id == contactVM.id }
            ind?.selected = true
            adapterSelected.animateTo(data.filter { it.selected })
        })


        rvSelectedUsers.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvSelectedUsers.adapter = adapterSelected

        rvUsers.layoutManager = LinearLayoutManager(this)
        rvUsers.setHasFixedSize(true)
        rvUsers.adapter = adapterSelect
    }

    private fun initToolbar() {
        toolbar?.apply {
            setTitle(titleResId)
            if (!isEditingChat)
                setSubtitle(subTitle)
            inflateMenu(R.menu.search_menu)
            setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
            setNavigationOnClickListener { onBackPressed() }

            // The search view comes from the menu inflated just above, so inflateMenu must run
            // first.
            searchView = menu.findItem(R.id.action_search).actionView as SearchView
            searchView.queryHint = getString(R.string.SearchContactHint)

            // Change color of buttons
            val closeButton = searchView.findViewById(R.id.search_close_btn) as ImageView
            val searchBoxId = searchView.findViewById(R.id.search_button) as ImageView
            val color = ContextCompat.getColor(this@SelectUsersActivity, R.color.white)

            searchBoxId.setColorFilter(color)
            closeButton.setColorFilter(color)

            // Closing the search shows the whole list again; returning false keeps SearchView's
            // default close handling.
            searchView.setOnCloseListener {

                adapterSelect.animateTo(data)
                false
            }
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    query?.let {
                        // Matches the query case-insensitively against each model's toString, so
                        // what can be searched depends on that. An empty query matches every item.
                        val selectData = data.filter { it.toString().contains(query, true) }
                        adapterSelect.animateTo(selectData)
                    }
                    return true
                }

                override fun onQueryTextChange(query: String?): Boolean {
                    query?.let {
                        // Filters on every keystroke, not only on submit, by the same rule.
                        val selectData = data.filter { it.toString().contains(query, true) }
                        adapterSelect.animateTo(selectData)
                    }
                    return true
                }
            })
        }

    }

    override fun onSessionCreated(success: Boolean) {
        // Users load only after a successful session; on failure the list stays empty.
        if (success) {
            loadUsersFromQb()
        }
    }

    /**
     * Rebuilds the selection from data rather than from the adapters. The avatar extra is added
     * only when url is non-null.
     */
    private fun passResultToCallerActivity(dialogName: String?, url: String?) {
        val intent = Intent()

        val selectedContacts = data.filter { it.selected && it is SelectContactViewModel }.map { (it as SelectContactViewModel).contact }
        val selectedUsers = data.filter { it.selected && it is SelectUserViewModel }.map { (it as SelectUserViewModel).user }
        intent.putParcelableArrayListExtra("KEY_USERS", ArrayList(selectedUsers))
        intent.putParcelableArrayListExtra("KEY_CONTACTS", ArrayList(selectedContacts))
        intent.putExtra("dialog_name", dialogName)
        url?.let {
            intent.putExtra("dialog_avatar_url", url)
        }
        // The result is set before finish so the caller receives RESULT_OK together with the
        // lists.
        setResult(Activity.RESULT_OK, intent)
        val params = JSONObject()
        params.put("Количество участников", selectedContacts.size + 1)
        AnalyticsService.logEvent(EventsNames.CREATE_GROUP_CHAT.eventName)
        finish()
    }

    override fun getResId() = R.layout.activity_select_users


    fun loadUsersFromQb() {
        // The progress bar stays visible until either the success or the error callback hides it.
        progressBar.visibility = View.VISIBLE
        // Keeps only contacts flagged as Habar users and drops the current user's own entry.
        val contactsObservable = ContactHelper.loadFromDBAsObservable()
                .map { contacts -> contacts.filter { it.isHabarUser } }
                .map { contacts ->
                    val userId = SharedPrefsHelper.getInstance().qbUser!!.id
                    contacts.filter { userId == null || it.qbUserId != userId }
                            .map { SelectContactViewModel(it) }.toMutableList()
                }
        // fromCallable defers UserHelper.getUsers until subscription, so it runs as part of the
        // zipped stream.
        val usersObservable = Observable.fromCallable { UserHelper.getUsers() }
                .map { users ->
                    val userId = SharedPrefsHelper.getInstance().qbUser!!.id
                    users.filter { userId == null || it.id != userId }
                            .map { SelectUserViewModel(it) }.toMutableList()
                }
        // zip emits one pair once both sources have produced a value; an error from either one
        // goes to the error callback.
        subscriptions.add(Observable.zip(contactsObservable, usersObservable, { contacts, users -> Pair(contacts, users) })
                .map { (contacts, users) ->
                    // Users that are already present as contacts are shown only once
                    users.removeAll {
                        // Ids are compared contact model against user: with contacts [5, 7] and
                        // users [5, 9], only user 9 remains. Contacts come first in the combined
                        // list.
                        contacts.map { it.id }.contains(it.user.id)
                    }
                    listOf<SelectViewModel>(*contacts.toTypedArray(), *users.toTypedArray())
                }
                .subscribe({
                    // Clearing first keeps a retry from duplicating entries.
                    data.clear()
                    chatModel?.let {
                        // Each occupant is looked up as a contact, then as a user, and
                        // pre-selected; ids found in neither are dropped.
                        val list = it.occupants.mapNotNull {
                            ContactHelper.getUserById(it)?.let { SelectContactViewModel(it, true) }
                                    ?: UserHelper.getUserModelById(it)?.let { SelectUserViewModel(it, true) }
                        }
                        data.addAll(list)

                    }
                    // Adds only loaded models whose id is not already present, so occupant entries
                    // win. With occupant 5 in data and loaded ids 5 and 9, only 9 is added.
                    data.addAll(it.filter { vm -> data.none { d -> d.id == vm.id } })
                    adapterSelect.animateTo(data)
                    progressBar.visibility = View.GONE
                }, {
                    // The snackbar action retries by calling this method again.
                    showErrorSnackbar(R.string.SelectUsersGetUsersError, it, View.OnClickListener { loadUsersFromQb() })
                    progressBar.visibility = View.GONE
                })
        )
    }

    /**
     * Inside this method `data` is the reply Intent, which shadows the list field.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled naming screen leaves this screen open with its selection intact.
        if (requestCode == REQUEST_GROUP_NAME && resultCode == Activity.RESULT_OK) {
            data?.let {
                val chatName = it.getStringExtra("dialog_name")
                if (it.hasExtra("dialog_avatar_url")) {
                    passResultToCallerActivity(chatName, it.getStringExtra("dialog_avatar_url"))
                } else passResultToCallerActivity(chatName, null)

            }
        }
    }


}
