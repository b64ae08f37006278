package com.syrera.habar.database

import android.os.Bundle
import com.syrera.habar.utils.qb.callback.QbEntityCallbackWrapper
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.users.model.QBUser
import rx.functions.Action1

class UsersFromDialogCallback(val users: ArrayList<QBUser>,
                              val callback: QBEntityCallback<ArrayList<QBUser>>,
                              callback2: QBEntityCallback<ArrayList<QBUser>>)
    : QbEntityCallbackWrapper<ArrayList<QBUser>>(callback2) {
    /**
     * Saves the constructor's users rather than qbUsers, then passes qbUsers to callback. A failed
     * save passes the error to callback.
     */
    override fun onSuccess(qbUsers: ArrayList<QBUser>?, bundle: Bundle?) {
        UserHelper.saveUsers(users).subscribe(Action1 { callback.onSuccess(qbUsers, bundle) },
                Action1 { callback.onError(QBResponseException(it.message)) })
    }
}
