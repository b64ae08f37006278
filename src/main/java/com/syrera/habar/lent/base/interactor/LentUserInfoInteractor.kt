/*
 * Loads a QuickBlox user by id on the io scheduler and maps the result into a subscription view
 * model. The model's thumbnail comes from UserHelper, and its subscription flag comes from
 * lentSubscriptionsDataManager.
 */
package com.syrera.habar.lent.base.interactor

import com.syrera.habar.database.UserHelper
import com.syrera.habar.lent.base.viewmodel.LentSubscriptionViewModel
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import rx.Single
import rx.schedulers.Schedulers

class LentUserInfoInteractor : LentBaseInteractor() {

    private fun getQbUserById(id: Int): Single<QBUser> =
        Single.fromCallable {
            QBUsers.getUser(id).perform()
        }.subscribeOn(Schedulers.io())

    fun getUserInfo(id: Int) : Single<LentSubscriptionViewModel> =
        getQbUserById(id).map {
            val entry = UserHelper.convertToEntry(it)
            // lastActivity is always empty here, and a missing thumbnail becomes an empty string
            // rather than null.
            LentSubscriptionViewModel(
                id = it.id,
                name = it.fullName,
                lastActivity = "",
                imgUrl = entry.thumbnailUrl ?: "",
                isSubscribed = lentSubscriptionsDataManager.isSubscribed(id))
        }

    companion object {
        val TAG = "#HABAR ${LentUserInfoInteractor::class.java.simpleName}"
    }
}
