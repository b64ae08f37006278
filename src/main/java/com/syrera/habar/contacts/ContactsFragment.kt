/*
 * Shows the contacts stored in the local database as a searchable list, with Habar users
 * (isHabarUser) first and all others after them, each group sorted by its text form. Once the chat
 * session is connected, the fragment loads the stored list and, if READ_CONTACTS is held, asks
 * LoadContacts to refresh it; each ContactsUpdated event received while the fragment is started
 * reloads from the database. Every reload and every change to the search text runs animateTo,
 * which filters and orders the list, hands it to the adapter and sets the toolbar subtitle count.
 * Tapping a Habar user opens or creates a private chat, tapping anyone else opens an SMS invite,
 * and the header rows start group creation, adding a device contact or a share sheet.
 */
package com.syrera.habar.contacts

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.support.constraint.ConstraintLayout
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.ImageView

import com.syrera.habar.R
import com.syrera.habar.base.BaseListFragment
import com.syrera.habar.base.SessionChatBaseActivity
import com.syrera.habar.chat.ChatActivity
import com.syrera.habar.chat.SelectUsersActivity
import com.syrera.habar.chat.adapter.SearchableAdapter
import com.syrera.habar.chat.managers.DialogsManager
import com.syrera.habar.contacts.device.LoadContacts
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.Contact
import com.syrera.habar.database.ContactHelper
import com.syrera.habar.events.AnalyticsService
import com.syrera.habar.events.ContactsUpdated
import com.syrera.habar.extensions.startApplicationDetailsSettingsActivity
import com.syrera.habar.extensions.startDefaultActivityForText
import com.syrera.habar.select.SelectContactsActivity
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.Toaster
import com.syrera.habar.utils.qb.QbSessionStateCallback
import com.syrera.habar.utils.ui.ProgressDialogFragment
import com.quickblox.chat.QBChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.users.model.QBUser

import com.tbruyelle.rxpermissions.RxPermissions

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivity

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions

@Suppress("UNCHECKED_CAST")
@RuntimePermissions
class ContactsFragment : BaseListFragment<Contact>(), QbSessionStateCallback {

    companion object {
        fun newInstance() = ContactsFragment()
    }

    /**
     * Current search text; empty means no filtering. Both SearchView callbacks overwrite it before
     * calling animateTo.
     */
    var query: String = ""

    override fun onStart() {
        super.onStart()
        // Events are only received between onStart and onStop, so a ContactsUpdated posted while
        // the fragment is stopped is not applied until a later reload.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onContactsUpdatedEvent(event: ContactsUpdated) {
        // The list reloads from the database at once; a sync posts this event, so starting
        // another here would sync without end.
        getContacts()
    }

    override fun createAdapter(): RecyclerView.Adapter<*>? {
        // With no host activity no adapter is made and null is returned; the lambda receives the
        // tapped Contact.
        activity?.let { activity ->
            return ContactsAdapter(activity) { user ->
                if (user.isHabarUser) {
                    // Open the existing private dialog, or create a new one and start the chat.
                    if (ChatHelper.hasPrivateDialogWithUser(user.qbUserId))
                        // Errors from the stored-dialog lookup are only printed, so the tap then
                        // does nothing visible.
                        ChatHelper.getPrivateDialogWithUserObservable(user.qbUserId).subscribe({ ChatActivity.start(activity, this, it.chatId, it) }, { it.printStackTrace() })
                    else {
                        // The progress dialog stays up until createDialog's success or error
                        // callback hides it.
                        ProgressDialogFragment.show(childFragmentManager, R.string.CreateChat)
                        createDialog(ContactHelper.convertFromEntity(user))
                    }
                } else {
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The sms: URI carries the contact's phone number, and the sms_body extra
                    // pre-fills the invite text in the messaging app.
                    intent.data = Uri.parse("sms:${user.phone}")
                    intent.putExtra("sms_body", getString(R.string.InviteBySmsContent))
                    startActivity(intent)
                }
             }
        }
        return null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast requires the host to be a SessionChatBaseActivity; if it is not yet connected,
        // loading waits for onSessionCreated(true).
        val activity = activity as SessionChatBaseActivity
        if (activity.isConnected) {
            getContacts()
            ContactsFragmentPermissionsDispatcher.updateContactsWithCheck(this)
        }
    }

    private fun initToolbar() {
        // Every toolbar step uses view!!, so this must run only after the view exists, as it does
        // from initViews.
        view!!.findViewById<Toolbar>(R.id.toolbar).menu.clear()
        view!!.findViewById<Toolbar>(R.id.toolbar).title = context?.getString(R.string.Select)
        view!!.findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.search_menu_contacts)
        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        view!!.findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            activity?.finish()
        }
        val searchMenuItem = view!!.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search)
        val searchView = searchMenuItem.actionView as SearchView
        searchView.queryHint = getString(R.string.SearchContactHint)
        activity?.let { activity ->
            searchView.findViewById<ImageView>(R.id.search_button).setColorFilter(ContextCompat.getColor(activity, R.color.white))
            searchView.findViewById<ImageView>(R.id.search_close_btn).setColorFilter(ContextCompat.getColor(activity, R.color.white))
        }
        // Submit and change do the same thing, so the list filters live on each keystroke;
        // returning false leaves the SearchView's default handling in place.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(s: String): Boolean {
                query = s
                animateTo()
                return false
            }

            override fun onQueryTextChange(s: String): Boolean {
                query = s
                animateTo()
                return false
            }
        })
    }

    override fun onSessionCreated(success: Boolean) {
        // Same start-up path as onViewCreated, for when the session was not yet connected at view
        // creation.
        if (success) {
            getContacts()
            ContactsFragmentPermissionsDispatcher.updateContactsWithCheck(this)
        }
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding the result to the dispatcher is what lets a granted permission reach
        // updateContacts or a refusal reach the denial handlers.
        ContactsFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults)
    }

    override fun initViews() {
        super.initViews()
        initToolbar()
        // The icon and its label share one click action.
        listOf<View>(view!!.findViewById(R.id.ivNewGroup), view!!.findViewById(R.id.tvNewGroup)).forEach {
            it.setOnClickListener {
                activity?.let {
                    SelectUsersActivity.startForResult(it, null, 174)
                }
            }
        }
        listOf<View>(view!!.findViewById(R.id.ivNewContact), view!!.findViewById(R.id.tvNewContact)).forEach {
            it.setOnClickListener {
                activity?.let {
                    // This request goes through RxPermissions, not the dispatcher; a refusal here
                    // does nothing, and the event is logged and the system insert screen opened
                    // only when permitted.
                    RxPermissions(it).request(Manifest.permission.READ_CONTACTS).subscribe { permitted ->
                        if (permitted) {
                            AnalyticsService.logEvent(AnalyticsService.Companion.EventsNames.CREATE_CONTACT.eventName)
                            val intent = Intent(ContactsContract.Intents.Insert.ACTION)
                            intent.type = ContactsContract.RawContacts.CONTENT_TYPE
                            startActivityForResult(intent, 176)
                        }
                    }
                }
            }
        }
        listOf<View>(view!!.findViewById(R.id.ivInviteFriends), view!!.findViewById(R.id.tvInviteFriends)).forEach {
            it.setOnClickListener {
                share()
            }
        }
    }

    private fun share() {
        activity?.let { activity ->
            val dialog = BottomSheetDialog(activity)
            val view = activity.layoutInflater.inflate(R.layout.fragment_share, null)
            view.findViewById<Button>(R.id.fragment_share_text_view_email).setOnClickListener {
                dialog.dismiss()
                startActivity<SelectContactsActivity>("KEY_FOR_EMAIL" to true)
            }
            view.findViewById<Button>(R.id.fragment_share_text_view_sms).setOnClickListener {
                dialog.dismiss()
                startActivity<SelectContactsActivity>("KEY_FOR_EMAIL" to false)
            }
            view.findViewById<Button>(R.id.fragment_share_text_view_other).setOnClickListener {
                dialog.dismiss()
                AnalyticsService.logEvent(AnalyticsService.Companion.EventsNames.INVITE_FRIENDS.eventName, "Метод", "Прочее")
                val inviteText = getString(R.string.InviteBySmsContent)
                // The third option logs the analytics event and hands the invite text to whatever
                // app the extension opens.
                activity.startDefaultActivityForText(inviteText)
            }
            view.findViewById<Button>(R.id.fragment_share_text_view_dismiss).setOnClickListener {
                dialog.dismiss()
            }
            dialog.setContentView(view)
            dialog.show()
        }
    }

    @OnPermissionDenied(Manifest.permission.READ_CONTACTS)
    fun readContactsPermissionDenied() {
        Snackbar.make(view!!.findViewById<ConstraintLayout>(R.id.fragment_contacts_container), getString(R.string.ErrorReadContactsPermissionDenied), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.Allow)) {
                    ContactsFragmentPermissionsDispatcher.updateContactsWithCheck(this)
                }
                .show()
    }

    @NeedsPermission(Manifest.permission.READ_CONTACTS)
    fun updateContacts() {
        LoadContacts.load()
    }

    private fun getContacts() {
        // Reads the stored contacts on the calling thread and replaces the shown data.
        setData(ContactHelper.loadFromDB())
    }

    @OnNeverAskAgain(Manifest.permission.READ_CONTACTS)
    fun readContactsPermissionNotGranted() {
        Snackbar.make(view!!.findViewById<ConstraintLayout>(R.id.fragment_contacts_container), getString(R.string.ErrorReadContactsPermissionNeverAsk), Snackbar.LENGTH_LONG)
                .setAction(getString(R.string.OpenSettings)) {
                    activity?.let {
                        it.startApplicationDetailsSettingsActivity(it.packageName, {
                            Toaster.shortToast(getString(R.string.ErrorNoSettingsIntent))
                        })
                    }
                }
                .show()
    }

    private fun setData(data: List<Contact>) {
        // showData runs first because animateTo builds the visible list from dataset.
        showData(data)
        animateTo()
    }

    private fun animateTo() {
        // A contact matches when query is empty or appears, ignoring case, in its text form or its
        // phone. Example: Zara (Habar), Anna (not Habar) and Dan (Habar) with query "an" give Dan,
        // then Anna, and the subtitle count is 2.
        var contacts = dataset.filter { query.isEmpty() || it.toString().contains(query, true) || it.phone.contains(query, true) }.toList()
        // sortedBy uses natural String order, which is case-sensitive, so "bob" sorts after "Zed".
        val nonHabarUsers = contacts.filter { !it.isHabarUser }.sortedBy { it.toString() }
        val habarUsers = contacts.filter { it.isHabarUser }.sortedBy { it.toString() }
        contacts = mutableListOf<Contact>()
                .apply {
                    addAll(habarUsers)
                    addAll(nonHabarUsers)
                }
        (adapter as? SearchableAdapter<Contact, *>)?.animateTo(contacts)

        // The count is passed both as the plural quantity and as the format argument; view!!
        // requires the view to exist.
        view!!.findViewById<Toolbar>(R.id.toolbar).subtitle = resources.getQuantityString(R.plurals.plurals_contacts, contacts.size, contacts.size)
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_contacts
    }

    internal fun createDialog(selectedUser: QBUser) {
        val users = ArrayList<QBUser>()
        // The dialog has two members, the signed-in user and the tapped one; qbUser!! throws if no
        // user is saved in preferences.
        users.add(SharedPrefsHelper.getInstance().qbUser!!)
        users.add(selectedUser)
        ChatHelper.createDialogWithSelectedUsers(users,
                object : QBEntityCallback<QBChatDialog> {
                    override fun onSuccess(dialog: QBChatDialog, args: Bundle) {
                        // A system message about the new dialog is sent first, then the progress
                        // dialog is hidden.
                        DialogsManager.getInstance().sendSystemMessageAboutCreatingDialog(QBChatService.getInstance().systemMessagesManager, dialog)
                        ProgressDialogFragment.hide(childFragmentManager)
                        activity?.let { activity ->
                            // The new dialog is stored first, so the chat and the next tap find it.
                            ChatHelper.saveDialog(dialog).subscribe({ ChatActivity.start(activity, this@ContactsFragment, dialog.dialogId, it) }, { it.printStackTrace() })
                        }
                    }

                    override fun onError(e: QBResponseException) {
                        // The callback can arrive after the fragment is removed, and the lines
                        // below use childFragmentManager and the activity, so it stops here when
                        // the fragment is not added.
                        if (!isAdded) return
                        ProgressDialogFragment.hide(childFragmentManager)
                        (activity as SessionChatBaseActivity).showErrorSnackbar(R.string.Errors, null, null)
                    }
                }, null, null)
    }
}
