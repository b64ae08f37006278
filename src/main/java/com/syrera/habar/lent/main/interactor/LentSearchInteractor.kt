/*
 * Serves the search screen: it filters users from the local database, searches tags through the
 * remote api, and answers by-tag queries. Each result is wrapped in a Single, so nothing runs
 * until the presenter subscribes. User rows are turned into subscription view models that carry
 * the current subscribed state from lentSubscriptionsDataManager.
 */
package com.syrera.habar.lent.main.interactor

import com.syrera.habar.database.UserHelper
import com.syrera.habar.lent.base.interactor.LentBaseInteractor
import com.syrera.habar.lent.base.model.LentTagSearchModel
import com.syrera.habar.lent.base.viewmodel.LentSubscriptionViewModel
import rx.Single

class LentSearchInteractor : LentBaseInteractor() {

    companion object {
        val TAG = "#HABAR " + LentSearchInteractor::class.java.simpleName
    }

    fun searchUsersInDb(searchStr: String): Single<List<LentSubscriptionViewModel>> {
        // fromCallable defers the database read until subscription, so it runs on whatever
        // scheduler the caller applies.
        return Single.fromCallable {
            // contains with ignoreCase true makes "ann" match "Anna"; an empty searchStr matches
            // every user, so all users except the current one are returned.
            UserHelper.getUsers()
                    .filter { it.fullName.contains(searchStr, true) && it.id != lentDataManager.myId }
                    .map { user -> LentSubscriptionViewModel(user.id, user.fullName, "", user.avatarUrl ?: "", lentSubscriptionsDataManager.isSubscribed(user.id)) }
        }
    }

    fun searchTags(searchStr: String): Single<List<LentTagSearchModel>> {
        return api.searchTags(searchStr).toSingle()
    }

    fun searchPostsByTag(tag: String): Single<Map<String, Int>> {
        return Single.fromCallable {
            mapOf("tag1" to 124, "tag2" to 17, "tag3" to 566)
        }
    }

}
