/*
 * Reads the device address book, matches its phone numbers against QuickBlox users and stores the
 * results locally. A single load call builds one Rx chain: build Contact objects, query QuickBlox
 * page by page, rename the users already known locally, save the users, then save the contacts
 * that matched nobody. The shared localContacts list carries the unmatched contacts from the first
 * step to the last. The started flag drops new calls while a run is in flight. A ContactsUpdated
 * event is posted when the chain completes.
 */
package com.syrera.habar.contacts.device

import android.text.TextUtils
import android.util.Log
import com.crashlytics.android.Crashlytics
import com.syrera.habar.HabarApp
import com.syrera.habar.database.Contact
import com.syrera.habar.database.ContactHelper
import com.syrera.habar.database.UserHelper
import com.syrera.habar.events.ContactsUpdated
import com.syrera.habar.extensions.applySchedulers
import com.syrera.habar.utils.SharedPrefsHelper
import com.quickblox.core.request.GenericQueryRule
import com.quickblox.core.request.QBPagedRequestBuilder
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import org.greenrobot.eventbus.EventBus
import rx.Observable
import rx.Single

object LoadContacts {

    private val TAG = "#HABAR ${LoadContacts::class.java.simpleName}"
    /**
     * Set before the chain is built and reset in both subscribe callbacks, so a load call made
     * during a run returns at once.
     */
    private var started = false

    /**
     * Caps how many numbers go into the lookup; with 650 device numbers, only the first 400 are
     * queried.
     */
    private val MAX_SIZE = 400

    private val LIMIT_USERS = 100
    private val ORDER_RULE = "order"
    private val ORDER_VALUE = "desc date created_at"

    /**
     * Filled in the first map, pruned of matched users in the third, and saved in the last
     * flatMap.
     */
    private val localContacts: MutableList<Contact> = mutableListOf()

    fun load() {
        if (started) {
            return
        }

        started = true
        val single = Single.fromCallable {
            val instance = ContactApi.instance
            instance.initContext(HabarApp.getInstance())
            instance.initContentResolver(HabarApp.getInstance().contentResolver)
            return@fromCallable ContactList(instance)
        }
                .map {
                    // Takes every number of every entry in mPhoneMap, not just the first phone
                    // that each Contact keeps.
                    val numbers: MutableList<String> = mutableListOf()
                    it.mPhoneMap.forEach {
                        numbers.addAll(it.value)
                    }
                    // Cleared so that entries from an earlier run are not saved again.
                    localContacts.clear()
                    it.forEach {
                        val contact = Contact()
                        // An entry without a structured name is skipped even if it has phone
                        // numbers.
                        if (it.structuredName == null) {
                            return@forEach
                        }
                        val givenName = it.structuredName.givenName
                        val familyName = it.structuredName.familyName
                        if (!TextUtils.isEmpty(givenName)) {
                            // The predicate trims every character up to and including the space,
                            // so control characters go as well.
                            contact.fName = givenName.trim { it <= ' ' }
                        }
                        if (!TextUtils.isEmpty(familyName)) {
                            contact.lName = familyName.trim { it <= ' ' }
                        }

                        if (it.phoneNumbers != null) {
                            val get = it.phoneNumbers
                            contact.phone = get.firstOrNull()
                        }

                        if (it.emailAddresses != null) {
                            val get = it.emailAddresses
                            contact.email = get.firstOrNull()
                        }

                        contact.isHabarUser = false
                        // Drops contacts without a phone and the user's own number; the comparison
                        // is an exact string match.
                        if (contact.phone != null && (contact.phone != SharedPrefsHelper.getInstance().userPhone)) {
                            localContacts.add(contact)
                        }
                    }
                    val usersBuilder = QBPagedRequestBuilder()
                    // Results are requested 100 per page, newest accounts first, starting at page 1.
                    val rules = arrayListOf(GenericQueryRule(ORDER_RULE, ORDER_VALUE))
                    usersBuilder.rules = rules
                    usersBuilder.perPage = LIMIT_USERS
                    usersBuilder.page = 1

                    return@map usersBuilder to numbers
                }
                .map {
                    val builder: QBPagedRequestBuilder? = it.first
                    val phones: MutableList<String> = it.second
                    // Takes the first min(size, 400) numbers.
                    val queried = phones.subList(0, if (phones.size <= MAX_SIZE) phones.size else MAX_SIZE)
                    val users: ArrayList<QBUser> = arrayListOf()
                    var page = 1
                    // Requests continue while a page comes back full: 100 and then 37 results
                    // means two requests and 137 users. If the total is exactly 100, a second
                    // request returns nothing and ends the loop.
                    do {
                        builder?.page = page
                        val result = QBUsers.getUsersByPhoneNumbers(queried, builder).perform()
                        users.addAll(result)
                        page++
                    } while (builder != null && result.size == LIMIT_USERS)
                    return@map users
                }
                .map {
                    val contactUsers: MutableList<QBUser> = mutableListOf()
                    it.forEach {
                        // A device contact whose phone string equals a found user's phone is
                        // removed, so it is not saved again as a plain contact.
                        localContacts.removeAll { it2 -> it2.phone == it.phone }
                        // Only users already stored locally get the device display name and are
                        // saved in the next step; the full result list is passed on.
                        val get = UserHelper.getUserById(it.id)
                        if (get != null) {
                            val fullName = setContactName(it)
                            get.fullName = fullName
                            it.fullName = fullName
                            contactUsers.add(get)
                        }
                    }
                    return@map it to contactUsers
                }
                .flatMap { pair ->
                    return@flatMap UserHelper.saveUsers(pair.second)
                            .toSingle()
                            .map { return@map pair.first }
                }
                .flatMap {
                    // Zips both saves, and toSingle expects exactly one combined emission.
                    return@flatMap Observable.zip(UserHelper.saveUsers(it), ContactHelper.saveQbUsers(it), { user, contact -> user to contact }).toSingle()
                }
                .flatMap {
                    // Saves a copy of the remaining contacts, which are the device entries that
                    // matched no QuickBlox user.
                    return@flatMap ContactHelper.save(ArrayList(localContacts)).toSingle()
                }
                .toCompletable()

        single
                .applySchedulers()
                .subscribe(
                        {
                            started = false
                            EventBus.getDefault().post(ContactsUpdated())
                        },
                        {
                            started = false
                            Crashlytics.logException(it)
                            Log.e(TAG, "Error, ${it.message}")
                        }
                )
    }

    /**
     * Looks up the device contact's display name for the user's phone number.
     */
    internal fun setContactName(user: QBUser): String {
        val phone = user.phone
        return ContactApi.instance.getContactDisplayNameByNumber(phone)
    }
}
