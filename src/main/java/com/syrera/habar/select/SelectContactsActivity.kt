/*
 * Lets the user pick contacts and then hands their email addresses or phone numbers to the default
 * email or SMS app for an invite. Contacts load from the database once the session is created, and
 * are wrapped as unselected view models in the shared `data` list. Both adapters read from that
 * list. Selecting in the full list, or removing from the horizontal strip of chosen contacts,
 * flips `selected` in `data` and refills the strip. Refilling the strip also toggles the next
 * button and the toolbar subtitle. Search narrows only the full list, and `adapterSelect` must be
 * assigned in initViews before any load result arrives.
 */
package com.syrera.habar.select

import android.app.Activity
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.SearchView
import android.view.View
import android.widget.ImageView

import com.syrera.habar.R
import com.syrera.habar.adapter.ContactShareType
import com.syrera.habar.adapter.SelectContactsForShareAdapter
import com.syrera.habar.base.SessionChatBaseActivity
import com.syrera.habar.chat.adapter.SelectedAdapter
import com.syrera.habar.database.ContactHelper
import com.syrera.habar.database.SelectContactViewModel
import com.syrera.habar.database.SelectViewModel
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.extensions.BundleExtractorDelegate
import com.syrera.habar.extensions.startDefaultActivityForAnEmail
import com.syrera.habar.extensions.startDefaultActivityForSms
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.extensions.makeVisibleOrGone

import kotlinx.android.synthetic.main.activity_select_users.*

import kotlin.reflect.KProperty

class SelectContactsActivity : SessionChatBaseActivity() {
    /**
     * Decides the whole mode. It picks email or phone for the load filter, the adapter's share
     * type and the app launched. A missing key reads as false, and a non-Boolean value throws.
     */
    private val forEmail: Boolean by BundleExtractorDelegate { thisRef: Activity, _: KProperty<*> ->
        // Falls back to false when the intent carries no value for the key
        val value = thisRef.intent?.extras?.get(KEY_FOR_EMAIL) ?: false
        if (value !is Boolean) {
            throw ClassCastException("Property for $KEY_FOR_EMAIL has different class type")
        }
        value
    }

    private lateinit var searchView: SearchView
    /**
     * Holds every loaded contact and is the only store of selection state. The strip and search
     * results are filtered views of these same objects.
     */
    private val data: MutableList<SelectContactViewModel> = mutableListOf()
    private lateinit var adapterSelected: SelectedAdapter
    private lateinit var adapterSelect: SelectContactsForShareAdapter

    override fun getResId(): Int = R.layout.activity_select_users

    override fun onSessionCreated(success: Boolean) {
        fetchContacts()
    }

    override fun initViews() {
        initToolbar()
        fabNext.setOnClickListener {
            // Selected contacts come out in `data` order, not click order. An empty selection
            // makes the click do nothing.
            val selectedContacts = data.filter { it.selected }.map { it.contact }
            if (selectedContacts.isNotEmpty()) {
                // The activity finishes before the external app is started.
                finish()
                if (forEmail) {
                    AnalyticsService.logEvent(AnalyticsService.Companion.EventsNames.INVITE_FRIENDS.eventName,
                            "Метод", "Электронная почта")

                    // In email mode, contacts with a null email were already dropped while
                    // loading.
                    val emails = selectedContacts.map { it.email }
                    val subject = getString(R.string.app_name)
                    // The email body reuses the SMS invite text.
                    val text = getString(R.string.InviteBySmsContent)
                    startDefaultActivityForAnEmail(emails, subject, text) {}
                } else {
                    AnalyticsService.logEvent(AnalyticsService.Companion.EventsNames.INVITE_FRIENDS.eventName,
                            "Метод", "SMS сообщение")

                    val phones = selectedContacts.map { it.phone }
                    val smsContent = getString(R.string.InviteBySmsContent)
                    startDefaultActivityForSms(phones, smsContent)
                }
            }
        }



        // Removes a contact from the strip. The contact must be in `data`, or indexOfFirst returns
        // -1 and the indexing throws. The full list row is refreshed so its check state matches.
        adapterSelected = object : SelectedAdapter(this, { contact ->
            val index = data.indexOfFirst { it.contact == contact }
            data[index].selected = false
            adapterSelect.refresh(contact)
            adapterSelected.animateTo(data.filter { it.selected })
        }) {
            // Every strip update also sets the next button's visibility and the subtitle, so both
            // follow the selection without separate calls.
            override fun animateTo(models: List<SelectViewModel>) {
                super.animateTo(models)
                fabNext.makeVisibleOrGone(models.isNotEmpty())
                refreshSubtitle()
            }
        }


        adapterSelect = SelectContactsForShareAdapter(this,
                { adapterSelected.animateTo(data.filter { it.selected }) },
                if (forEmail) ContactShareType.EMAIL else ContactShareType.PHONE)

        rvSelectedUsers.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvSelectedUsers.adapter = adapterSelected

        rvUsers.layoutManager = LinearLayoutManager(this)
        rvUsers.setHasFixedSize(true)
        rvUsers.adapter = adapterSelect
    }

    private fun initToolbar() {
        toolbar?.apply {
            setTitle(getString(R.string.ContactsTitle))
            inflateMenu(R.menu.search_menu)
            setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
            setNavigationOnClickListener { onBackPressed() }

            val searchMenuItem = menu.findItem(R.id.action_search)
            searchView = searchMenuItem.actionView as SearchView
            searchView.queryHint = getString(R.string.SearchContactHint)

            val magImage = searchView.findViewById<ImageView>(R.id.search_button)
            val closeButton = searchView.findViewById<ImageView>(R.id.search_close_btn)
            val whiteColor = ContextCompat.getColor(this@SelectContactsActivity, R.color.white)
            magImage.setColorFilter(whiteColor)
            closeButton.setColorFilter(whiteColor)

            // Clearing the search restores the full list. Returning false keeps SearchView's
            // default close handling.
            searchView.setOnCloseListener {
                adapterSelect.animateTo(data)
                false
            }
            searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    // Matching is a case-insensitive substring test on the contact's toString, so
                    // "ann" matches "Anna". Filtered items are the same objects, so their
                    // selection survives.
                    query?.let { query ->
                        adapterSelect.animateTo(data.filter { it.contact.toString().contains(query, true) })
                    }
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // Filters on every keystroke. An empty query matches everything, because any
                    // string contains "".
                    newText?.let { query ->
                        adapterSelect.animateTo(data.filter { it.contact.toString().contains(query, true) })
                    }
                    return true
                }
            })
        }
    }

    private fun refreshSubtitle() {
        toolbar?.apply {
            // With 3 of 120 selected, the plural form is chosen by 3 and formatted with 3 and 120.
            val selectedCount = data.filter { it.selected }.size
            val contactsCount = data.size
            subtitle = resources.getQuantityString(R.plurals.plurals_select_contacts, selectedCount, selectedCount, contactsCount)
        }
    }

    fun fetchContacts() {
        progressBar.visibility = View.VISIBLE
        // Drops Habar users, and in email mode also contacts without an email. Then it drops the
        // signed-in user's own entry and wraps the rest as unselected.
        subscriptions.add(ContactHelper.loadFromDBAsObservable()
                .map { it.filter { !it.isHabarUser && !(forEmail && it.email == null) } }
                .map { contacts ->
                    val qbUser = SharedPrefsHelper.getInstance().qbUser!!
                    val id = qbUser.id
                    return@map contacts
                            .filter { id == null || it.qbUserId != id.toInt() }
                            .map { contact -> SelectContactViewModel(contact, false) }
                }
                .map { ArrayList(it) }
                .subscribe(
                        {
                            // Replaces the list with new unselected models, so a reload loses
                            // earlier selections.
                            data.clear()
                            data.addAll(it)
                            adapterSelect.animateTo(data)
                            refreshSubtitle()
                            progressBar.visibility = View.GONE
                        },
                        {
                            // The snackbar action retries the whole load.
                            showErrorSnackbar(R.string.SelectUsersGetUsersError, it, View.OnClickListener {
                                fetchContacts()
                            })
                            progressBar.visibility = View.GONE
                        }
                ))

    }

    companion object {
        const val KEY_FOR_EMAIL: String = "KEY_FOR_EMAIL"
    }
}
