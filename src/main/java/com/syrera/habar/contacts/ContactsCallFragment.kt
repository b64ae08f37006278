/*
 * Shows the locally stored contacts in a searchable list where each row can open a chat, start an
 * audio or video call, or send an SMS invite when the contact has no Habar account. Contacts are
 * loaded from the database once the view exists and the hosting activity is connected, again after
 * a session is created, and on each ContactsUpdated event received between onStart and onStop.
 * Every reload and every query change goes through animateTo, which filters the current dataset by
 * the query, puts Habar users ahead of the rest and hands the result to the adapter. When no
 * private dialog with the chosen user exists yet, createDialog makes one behind a progress dialog
 * and opens the chat once the dialog is saved.
 */
package com.syrera.habar.contacts

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.base.BaseListFragment
import com.syrera.habar.base.SessionChatBaseActivity
import com.syrera.habar.chat.ChatActivity
import com.syrera.habar.chat.SelectUsersActivity
import com.syrera.habar.chat.adapter.SearchableAdapter
import com.syrera.habar.chat.managers.DialogsManager
import com.syrera.habar.database.ChatHelper
import com.syrera.habar.database.Contact
import com.syrera.habar.database.ContactHelper
import com.syrera.habar.events.ContactsUpdated
import com.syrera.habar.events.OnNeedCallIntent
import com.syrera.habar.services.BackgroundService
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.utils.qb.QbSessionStateCallback
import com.syrera.habar.utils.ui.ProgressDialogFragment
import com.quickblox.chat.QBChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.users.model.QBUser
import com.tbruyelle.rxpermissions.RxPermissions
import kotlinx.android.synthetic.main.fragment_contacts_call.view.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.onClick

class ContactsCallFragment : BaseListFragment<Contact>(), QbSessionStateCallback {
    /**
     * Opens a messaging app through ACTION_VIEW on an sms: URI addressed to the contact's phone,
     * with the invite text prefilled in the sms_body extra.
     */
    fun sendInvite(contact: Contact) {

        val sendIntent = Intent(Intent.ACTION_VIEW)
        sendIntent.setData(Uri.parse("sms:" + contact.phone))
        sendIntent.putExtra("sms_body", getString(R.string.InviteBySmsContent))
        startActivity(sendIntent)
    }

    override fun onStart() {
        super.onStart()
        // Registration is tied to the started state, so ContactsUpdated events posted while the
        // fragment is stopped are not delivered to it.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun getLayoutResId(): Int
        = R.layout.fragment_contacts_call


    /**
     * Returns null when the fragment has no activity. The three lambdas handle a row tap, the
     * audio button and the video button, and each falls back to sendInvite for contacts without a
     * Habar account.
     */
    override fun createAdapter(): RecyclerView.Adapter<*>? {
        val activity = activity
        return if (activity != null)
            ContactsCallAdapter(activity,
                { contact ->
                    if (contact.isHabarUser)
                        // An existing private dialog is loaded and the chat opened with it;
                        // otherwise a progress dialog is shown and createDialog is called, which
                        // hides it on success or error.
                        if (ChatHelper.hasPrivateDialogWithUser(contact.qbUserId))
                            ChatHelper.getPrivateDialogWithUserObservable(contact.qbUserId).subscribe(
                                    { ChatActivity.start(activity, this, it.chatId, it) },
                                    { it.printStackTrace() }
                            )
                        else {
                            ProgressDialogFragment.show(childFragmentManager, R.string.CreateChat)
                            createDialog(ContactHelper.convertFromEntity(contact))

                        }
                    else {
                        sendInvite(contact)
                    }

                },
                {
                    if (it.isHabarUser) {
                        onAudioClick(it)
                    } else {
                        sendInvite(it)
                    }

                },
                {
                    if (it.isHabarUser) {
                        onVideoClick(it)
                    } else {
                        sendInvite(it)
                    }

                }
            )
        else
            null
    }

    private fun onAudioClick(contact: Contact) {

        // When anything subscribes to OnNeedCallIntent, the click is only forwarded as that event
        // and no call or dialog is started here.
        if (EventBus.getDefault().hasSubscriberForEvent(OnNeedCallIntent::class.java)) {
            EventBus.getDefault().post(OnNeedCallIntent())
        } else {
            // The stored QuickBlox user is asserted non-null, so this throws if none is saved in
            // the preferences.
            val currentUserId = SharedPrefsHelper.getInstance().qbUser!!.id
            if (ChatHelper.hasPrivateDialogWithUser(contact.qbUserId))
                ChatHelper.getPrivateDialogWithUserObservable(contact.qbUserId).subscribe(
                        {
                            // The call intent gets every occupant except the current user, so
                            // occupants [5, 9] with current id 5 give [9]; false selects an audio
                            // call. The service starts only while an activity is attached.
                            activity?.let { context ->
                                context.startService(BackgroundService.getCallIntent(context, false,
                                        it.occupants.filter { it != currentUserId }, it.chatId))
                            }
                        },
                        { it.printStackTrace() }
                )
            else {
                // No call is placed on this path; createDialog ends by opening the chat for the
                // new dialog.
                ProgressDialogFragment.show(childFragmentManager, R.string.CreateChat)
                createDialog(ContactHelper.convertFromEntity(contact))

            }
        }
    }

    /**
     * Same flow as onAudioClick, except that true is passed to request a video call.
     */
    fun onVideoClick(contact: Contact) {

        if (EventBus.getDefault().hasSubscriberForEvent(OnNeedCallIntent::class.java)) {
            EventBus.getDefault().post(OnNeedCallIntent())
        } else {
            val currentUserId = SharedPrefsHelper.getInstance().qbUser!!.id
            if (ChatHelper.hasPrivateDialogWithUser(contact.qbUserId))
                ChatHelper.getPrivateDialogWithUserObservable(contact.qbUserId).subscribe(
                        {
                            var participantOpponents = it.occupants
                            var occupantIdsSet = participantOpponents.filter { it != currentUserId }
                            activity?.let { context ->
                                context.startService(BackgroundService.getCallIntent(context, true,
                                        occupantIdsSet, it.chatId))
                            }
                        },
                        { it.printStackTrace() }
                )
            else {
                ProgressDialogFragment.show(childFragmentManager, R.string.CreateChat)
                createDialog(ContactHelper.convertFromEntity(contact))

            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Assumes the host is a SessionChatBaseActivity; when it is not yet connected, the first
        // load waits for onSessionCreated.
        if ((activity as SessionChatBaseActivity).isConnected) {
            updateContacts()
        }
    }

    private fun initToolbar() {
        // The menu is cleared before inflating so repeated calls do not add the items twice.
        view!!.toolbar.menu.clear()
        view!!.toolbar.setTitle(context?.getString(R.string.Select))
        view!!.toolbar.inflateMenu(R.menu.search_menu_call_contacts)
        view!!.toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        view!!.toolbar.setNavigationOnClickListener { view -> activity?.finish() }

        val searchItem = view!!.toolbar.menu.findItem(R.id.action_search)
        // Asks for READ_CONTACTS first and, if granted, opens the system insert-contact screen
        // with request code 176; a denial does nothing. Returning true marks the click as handled.
        view!!.toolbar.menu.findItem(R.id.action_create_user).setOnMenuItemClickListener {
            activity?.let { it ->
                RxPermissions(it)
                        .request("android.permission.READ_CONTACTS")
                        .subscribe({ response ->
                            if (response) {
                                val contactIntent = Intent(ContactsContract.Intents.Insert.ACTION)
                                contactIntent.type = ContactsContract.RawContacts.CONTENT_TYPE
                                startActivityForResult(contactIntent, 176)
                            }
                        })

            }
            true

        }


        val searchView = searchItem.actionView as SearchView
        searchView.setQueryHint(getString(R.string.SearchContactHint))

        // Both callbacks store the text and refilter, so the list follows each keystroke;
        // returning false leaves SearchView's default handling in place.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                this@ContactsCallFragment.query = query
                animateTo()
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                this@ContactsCallFragment.query = query
                animateTo()
                return false
            }
        })
        // Tints the search and close icons white, then clicks the search button so the field
        // starts expanded.
        activity?.let {
            (searchView.findViewById<View>(R.id.search_button) as ImageView).setColorFilter(ContextCompat.getColor(it, R.color.white))
            (searchView.findViewById<View>(R.id.search_close_btn) as ImageView).setColorFilter(ContextCompat.getColor(it, R.color.white))

            (searchView.findViewById<View>(R.id.search_button) as ImageView).callOnClick()
        }

    }

    /**
     * A failed session leaves the list as it is.
     */
    override fun onSessionCreated(success: Boolean) {
        if (success)
            updateContacts()
    }

    override fun initViews() {
        super.initViews()

        initToolbar()
        // The invite icon and the new-group label both open SelectUsersActivity with request code
        // 174.
        view!!.findViewById<ImageView>(R.id.ivInvite).onClick {
            activity?.let { SelectUsersActivity.startForResult(it, null, 174) }
        }
        view!!.findViewById<TextView>(R.id.tvNewGroup).onClick {
            activity?.let { SelectUsersActivity.startForResult(it, null, 174) }
        }

    }

    /**
     * Current search text read by animateTo; an empty string turns filtering off.
     */
    var query = ""

    private fun updateContacts() {
        setData(ContactHelper.loadFromDB())
    }

    private fun setData(data: List<Contact>) {
        // showData must run first so that dataset holds the new contacts when animateTo copies it.
        showData(data)
        animateTo()
    }

    private fun animateTo() {

        // Works on a copy of the dataset. Matching ignores case and checks the display text or the
        // phone, so "an" matches both "Anna" and "Dan".
        val original = ArrayList(dataset)
        val topList = original.filter {
            query.isEmpty() || it.toString().contains(query, true) ||
                    it.phone.contains(query, true)
        }
        // Habar users come first, then the other contacts, each group sorted by name
        val filteredModelList = topList.filter { !it.isHabarUser }.sortedBy { it.toString() }
        // With Habar users Zed and Amy and another contact Bob, the result is Amy, Zed, Bob.
        val filteredModelList2 = topList.filter { it.isHabarUser }.sortedBy { it.toString() }
        val result = filteredModelList2.plus(filteredModelList)

        (adapter as SearchableAdapter<Contact, *>).animateTo(result)
        // The subtitle counts the filtered result, not the whole dataset.
        view!!.findViewById<Toolbar>(R.id.toolbar).setSubtitle(resources.getQuantityString(R.plurals.plurals_contacts, result.size, result.size))
    }

    /**
     * The dialog is created with exactly two users: the stored current user, asserted non-null,
     * and the selected one.
     */
    fun createDialog(selectedUser: QBUser) {
        val users = ArrayList<QBUser>()
        users.add(SharedPrefsHelper.getInstance().qbUser!!)
        users.add(selectedUser)
        ChatHelper.createDialogWithSelectedUsers(users,
                object : QBEntityCallback<QBChatDialog> {
                    override fun onSuccess(dialog: QBChatDialog, args: Bundle) {
                        // Announces the new dialog through a system message and hides the progress
                        // dialog before saving and opening the chat.
                        DialogsManager.getInstance().sendSystemMessageAboutCreatingDialog(QBChatService.getInstance().systemMessagesManager, dialog)
                        ProgressDialogFragment.hide(childFragmentManager)
                        activity?.let {
                            // The new dialog is stored first, so the chat finds it by its id.
                            ChatHelper.saveDialog(dialog).subscribe({ chat -> ChatActivity.start(it, this@ContactsCallFragment, dialog.dialogId, chat) }, { it.printStackTrace() })
                        }
                    }

                    override fun onError(e: QBResponseException) {
                        // Returns early once the fragment is detached, since childFragmentManager
                        // and the activity cannot be used then.
                        if (!isAdded) return
                        ProgressDialogFragment.hide(childFragmentManager)
                        (activity as SessionChatBaseActivity).showErrorSnackbar(R.string.Errors, null, null)
                    }
                }, null, null)
    }

    companion object {


        /**
         * Attaches an empty arguments Bundle.
         */
        fun newInstance(): ContactsCallFragment {
            return ContactsCallFragment().apply { arguments = Bundle() }
        }
    }
    /**
     * Reloads from the database on each ContactsUpdated event, but only while registered between
     * onStart and onStop.
     */
    @Subscribe
    fun onContactsUpdatedEvent(event: ContactsUpdated) {
        updateContacts()
    }
}
