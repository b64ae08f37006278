/*
 * Converts QuickBlox QBUser objects to and from UserModel rows in the store reached through
 * HabarApp.getInstance().data, and also saves and reads attachment rows. Writes use upsert, so a
 * row whose id already exists is updated instead of duplicated. Avatar, thumbnail and last update
 * time travel inside QBUser.customData as UserInfo JSON: they are parsed on the way in and rebuilt
 * on the way out. The save methods and the AsObservable methods pass through
 * DBHelper.applySchedulers, while the plain getters query on the calling thread.
 */
package com.syrera.habar.database

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.syrera.habar.HabarApp
import com.quickblox.users.model.QBUser
import rx.Observable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object UserHelper {
    /**
     * Each user is converted separately, and each conversion reads that user's stored row, before
     * the whole set is upserted in one call.
     */
    fun saveUsers(data: List<QBUser>): Observable<Iterable<UserModel>> {
        return HabarApp.getInstance()
                .data
                .upsert(data.map { convertToEntry(it) }.toSet())
                .toObservable()
                .compose(DBHelper.applySchedulers())
    }

    fun save(user: QBUser): Observable<UserModelEntity> {
        return HabarApp.getInstance()
                .data
                .upsert(convertToEntry(user))
                .toObservable()
                .compose(DBHelper.applySchedulers())
    }

    /**
     * Starting from the stored entity means an upsert updates it, and any field not assigned here
     * keeps its stored value.
     */
    fun convertToEntry(user: QBUser): UserModelEntity {
        val userEntity = getUserModelById(user.id) ?: UserModelEntity()
        userEntity.id = user.id
        userEntity.login = user.login
        userEntity.password = user.password
        // A name from ContactHelper wins over the server name. If both are null, toString stores
        // the text "null".
        userEntity.fullName = (ContactHelper.getUserById(user.id) ?: user.fullName).toString()
        userEntity.phone = user.phone
        userEntity.tag = user.tags.itemsAsString
        try {
            // Gson returns null for null customData, so the three fields below keep their stored
            // values. Malformed JSON throws and is swallowed below with the same result.
            val userInfo = Gson().fromJson(user.customData, UserInfo::class.java)
            if (userInfo != null) {
                userEntity.avatarUrl = userInfo.avatar
                userEntity.thumbnailUrl = userInfo.thumbnail
                userEntity.lastUserUpdate = userInfo.lastUserUpdate
            }
        } catch (ignored: Throwable) {
            // custom data that cannot be parsed is skipped
        }
        return userEntity
    }

    fun save(user: UserModel): Observable<UserModel> {
        return HabarApp.getInstance()
                .data
                .upsert(user)
                .toObservable()
                .compose(DBHelper.applySchedulers())
    }

    /**
     * Keeps the input order.
     */
    fun convertFromEntity(data: List<UserModel>): ArrayList<QBUser> {
        val result: ArrayList<QBUser> = ArrayList()
        for (userModel in data) {
            val qbUser = convertFromEntity(userModel)
            if (qbUser != null) {
                result.add(qbUser)
            }
        }
        return result
    }

    /**
     * Tags are not copied back, and customData is always set, even when no avatar or thumbnail is
     * stored.
     */
    private fun convertFromEntity(data: UserModel?): QBUser? {
        if (data == null) {
            return null
        }
        val model = QBUser()
        model.id = data.id
        model.fullName = data.fullName
        model.login = data.login
        model.password = data.password
        model.phone = data.phone
        val avatar: String? = data.avatarUrl
        val thumbnail: String? = data.thumbnailUrl
        // lastUserUpdate keeps the stored value; the time of this conversion is used only when none
        // is stored.
        val datetime: String = data.lastUserUpdate
                ?: SimpleDateFormat("dd-MM-yyyy HH:mm:ss z", Locale.getDefault()).format(Date())
        // Gson drops null fields by default, so a stored avatar "a" with no thumbnail yields
        // {"avatar":"a","lastUserUpdate":"…"} with no thumbnail key.
        model.customData = GsonBuilder()
                .create()
                .toJson(UserInfo(avatar, thumbnail, datetime))
        return model
    }

    fun getUserById(id: Int): QBUser? {
        return convertFromEntity(HabarApp.getInstance()
                .data
                .select(UserModel::class.java)
                .where(UserModelEntity.ID.eq(id))
                .get()
                .firstOrNull())
    }

    /**
     * The query runs right away on the calling thread, and only the emission is scheduled. A null
     * id emits null without touching the store or applying schedulers.
     */
    fun getQbUserByIdAsObservable(id: Int?): Observable<QBUser?> {
        return if (id != null)
            Observable.just(convertFromEntity(HabarApp.getInstance()
                    .data
                    .select(UserModel::class.java)
                    .where(UserModelEntity.ID.eq(id))
                    .get()
                    .firstOrNull()))
                    .compose(DBHelper.applySchedulers())
        else
            Observable.just(null)
    }

    /**
     * fromCallable defers the query until subscription, so it runs on the scheduler chosen by
     * DBHelper.applySchedulers.
     */
    fun getUsersByIdsAsObservable(ids: List<Int>): Observable<List<UserModel>> {
        return Observable.fromCallable {
            HabarApp.getInstance()
                    .data
                    .select(UserModel::class.java)
                    .where(UserModelEntity.ID.`in`(ids))
                    .get()
                    .toList()
        }
                .compose(DBHelper.applySchedulers())
    }

    /**
     * Unlike getUsersByIdsAsObservable, the query runs when this is called, on the calling thread,
     * and the result is then converted to QBUser.
     */
    fun getUserByIdsAsObservable(ids: List<Int>): Observable<List<QBUser>> {
        val data = HabarApp.getInstance()
                .data
                .select(UserModel::class.java)
                .where(UserModelEntity.ID.`in`(ids))
                .get()
                .toList()
        return Observable.just(convertFromEntity(data))
                .compose(DBHelper.applySchedulers())
    }

    fun getUsersByIds(ids: List<Int>): List<QBUser> {
        val data = HabarApp.getInstance()
                .data
                .select(UserModel::class.java)
                .where(UserModelEntity.ID.`in`(ids))
                .get()
                .toList()

        return convertFromEntity(data)
    }

    fun getAllUsers(): List<QBUser> {
        val data = HabarApp.getInstance()
                .data
                .select(UserModel::class.java)
                .get()
                .toList()
        return convertFromEntity(data)
    }

    fun getUsers(): List<UserModel> {
        return HabarApp.getInstance()
                .data
                .select(UserModel::class.java)
                .get()
                .toList()
    }

    /**
     * Returns fullName if present, else login, else an empty string when no row matches.
     */
    fun getUserFioById(id: Int?): String {
        val user = convertFromEntity(HabarApp.getInstance()
                .data
                .select(UserModel::class.java)
                .where(UserModelEntity.ID.eq(id))
                .get()
                .firstOrNull())
        return user?.fullName ?: (user?.login ?: "")
    }

    /**
     * Returns the mutable entity type, which convertToEntry fills in and then hands to upsert.
     */
    fun getUserModelById(id: Int): UserModelEntity? {
        return HabarApp.getInstance()
                .data
                .select(UserModelEntity::class.java)
                .where(UserModelEntity.ID.eq(id))
                .get()
                .firstOrNull()
    }

    fun getUserModelByIdAsObservable(id: Int): Observable<UserModelEntity?> {
        return Observable.fromCallable { HabarApp.getInstance()
                .data
                .select(UserModelEntity::class.java)
                .where(UserModelEntity.ID.eq(id))
                .get()
                .firstOrNull() }
                .compose(DBHelper.applySchedulers())
    }

    fun save(attachmentModel: AttachmentModel): Observable<AttachmentModel> {
        return HabarApp.getInstance()
                .data
                .upsert(attachmentModel)
                .toObservable()
                .compose(DBHelper.applySchedulers())
    }

    /**
     * Matches attachment rows by their own ids. Ids with no row are simply missing from the
     * result.
     */
    fun getAttachments(attachments: List<String>): List<AttachmentModelEntity> {
        return HabarApp.getInstance()
                .data
                .select(AttachmentModelEntity::class.java)
                .where(AttachmentModelEntity.ID.`in`(attachments))
                .get()
                .toList()
    }

    /**
     * All attachment rows owned by the given user id.
     */
    fun getAttachments(userId: Int): List<AttachmentModelEntity> {
        return HabarApp.getInstance()
                .data
                .select(AttachmentModelEntity::class.java)
                .where(AttachmentModelEntity.USER_ID.eq(userId))
                .get()
                .toList()
    }

    /**
     * The query sits between % wildcards, so it matches anywhere in full name or phone. Any % or _
     * typed by the user also acts as a wildcard, and an empty query matches every row with a
     * non-null name or phone.
     */
    fun search(query: String): List<UserModel> {
        return HabarApp.getInstance()
                .data
                .select(UserModel::class.java)
                .where(UserModelEntity.FULL_NAME.like("%$query%").or(UserModelEntity.PHONE.like("%$query%")))
                .get()
                .toList() ?: emptyList()
    }
}
