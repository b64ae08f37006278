/*
 * Reads and writes Contact rows through the app-wide requery store held by HabarApp, and converts
 * between those rows and QuickBlox QBUser objects. The plain functions query on the caller's
 * thread. The Observable functions wrap the query in fromCallable, or take the store's upsert
 * result, and pass it through DBHelper.applySchedulers. saveQbUsers first turns the QBUser list
 * into Contact entities and then upserts them together. Along the way the full name is split into
 * first and last name, and avatar links are read from the user's JSON custom data.
 */
package com.syrera.habar.database

import android.text.TextUtils
import com.google.gson.GsonBuilder
import com.syrera.habar.HabarApp
import com.syrera.habar.utils.SharedPrefsHelper
import com.quickblox.users.model.QBUser
import rx.Observable

object ContactHelper {

    fun loadFromDB(): List<Contact> {
        val userPhone = SharedPrefsHelper.getInstance().userPhone

        // Leaves out the row whose phone equals the phone saved in SharedPrefsHelper, so the
        // signed-in user is not listed among their own contacts.
        return HabarApp.getInstance().data.select(Contact::class.java).where(Contact.PHONE.ne(userPhone)).get().toList()
    }

    fun loadFromDBAsObservable(): Observable<List<Contact>> {
        // fromCallable defers the query until subscription, and the current user is
        // not filtered out here.
        return Observable.fromCallable {
            HabarApp.getInstance().data.select(Contact::class.java).get().toList()
        }.compose<List<Contact>>(DBHelper.applySchedulers<List<Contact>>())
    }

    fun getUserById(id: Int?): Contact? {
        // Returns null when no row has this QuickBlox id.
        return HabarApp.getInstance().data.select(Contact::class.java).where(Contact.QB_USER_ID.eq(id)).get().firstOrNull()
    }

    fun getContactsByIdsAsObservable(ids: List<Int>): Observable<List<Contact>> {
        return Observable.fromCallable {
            // Ids with no stored row are simply absent from the result list.
            HabarApp.getInstance().data.select(Contact::class.java).where(Contact.QB_USER_ID.`in`(ids)).get().toList()
        }.compose<List<Contact>>(DBHelper.applySchedulers<List<Contact>>())
    }

    fun getUserByIdAsObservable(userId: Int?): Observable<Contact?> {
        return Observable.fromCallable {
            HabarApp.getInstance().data.select(Contact::class.java).where(Contact.QB_USER_ID.eq(userId)).get().firstOrNull()
        }.compose<Contact>(DBHelper.applySchedulers<Contact>())
    }

    fun save(contact: Contact): Observable<Contact> {
        // Upsert inserts the row when its key is new and updates it otherwise, so saving the same
        // contact twice does not duplicate it.
        return HabarApp.getInstance().data.upsert(contact)
                .toObservable()
                .compose(DBHelper.applySchedulers())
    }

    fun saveQbUsers(contacts: List<QBUser>): Observable<Iterable<Contact>> {
        return HabarApp.getInstance().data.upsert(convertToEntity(contacts))
                .toObservable()
                .compose(DBHelper.applySchedulers())
    }

    fun convertFromEntity(entities: List<Contact>): List<QBUser> {
        return entities.map {
            convertFromEntity(it)
        }
    }

    fun convertFromEntity(entity: Contact): QBUser {
        val user = QBUser()
        user.id = entity.qbUserId
        // The QBUser's full name is whatever Contact.toString returns, not a join of the stored
        // name fields.
        user.fullName = entity.toString()
        user.phone = entity.phone
        return user
    }

    private fun convertToEntity(qbUser: QBUser): Contact {
        val contact = Contact()
        // Through the setters: in this package a plain assignment writes AbstractContact's field
        // behind the entity proxy, and the store then saves nothing of it.
        // A user without an id throws here, which fails the whole list conversion.
        contact.setQbUserId(qbUser.id!!)
        val fullName = qbUser.fullName
        if (!TextUtils.isEmpty(fullName)) {
            // Splits on single spaces and keeps at most the first two words: "Ali Hassan Omar"
            // gives first name "Ali" and last name "Hassan", and the third word is dropped.
            val arr = fullName.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            contact.setFName(arr[0])
            // A one-word name such as "Ali" gets a single space as its last name rather than null.
            contact.setLName(if (arr.size > 1) arr[1] else " ")
        }
        contact.setPhone(qbUser.phone)
        contact.setHabarUser(true)
        contact.setTag(qbUser.tags.itemsAsString)
        try {
            val info = GsonBuilder().create().fromJson(qbUser.customData, UserInfo::class.java)
            // Gson returns null for null input, so this check covers a user whose custom data is
            // absent without reaching the catch.
            if (info != null) {
                contact.setAvatarUrl(info.avatar)
                contact.setThumbnailUrl(info.thumbnail)
            }
        } catch (e: Throwable) {
            // missing or malformed custom data leaves the avatar fields unset
        }
        return contact
    }

    private fun convertToEntity(qbUsers: List<QBUser>): List<Contact> {
        return qbUsers.map {
            convertToEntity(it)
        }
    }

    fun save(contacts: List<Contact>): Observable<Iterable<Contact>> {
        return HabarApp.getInstance().data.upsert(contacts)
                .toObservable()
                .compose(DBHelper.applySchedulers())
    }

    fun clear() {
        // value() runs the delete of every contact row at once on the calling thread, and the
        // returned count is ignored.
        HabarApp.getInstance().data.delete(Contact::class.java).get().value()
    }

    /**
     * The query reaches LIKE unchanged, so callers must add % for a partial match; "Ali" alone
     * matches only a first or last name equal to it.
     */
    fun search(query: String): List<Contact> {
        return HabarApp.getInstance().data
                .select(Contact::class.java)
                .where(Contact.F_NAME.like(query)
                        .or(Contact.L_NAME.like(query)))
                .get().toList()
    }
}
