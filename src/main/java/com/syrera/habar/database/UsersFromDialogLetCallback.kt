package com.syrera.habar.database

import android.os.Bundle
import com.syrera.habar.utils.qb.callback.QbEntityCallbackWrapper
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.users.model.QBUser
import rx.functions.Action1

class UsersFromDialogLetCallback(private val users: ArrayList<QBUser>,
                                 callback: QBEntityCallback<ArrayList<QBUser>>,
                                 private val callbackInlined: QBEntityCallback<ArrayList<QBUser>>)
    : QbEntityCallbackWrapper<ArrayList<QBUser>>(callback) {

    /**
     * Stores the constructor's users, not qbUsers, then forwards the original result to
     * callbackInlined. If the save fails, the error is passed to callbackInlined.
     */
    override fun onSuccess(qbUsers: ArrayList<QBUser>?, bundle: Bundle?) {
        UserHelper.saveUsers(users).subscribe(Action1 { callbackInlined.onSuccess(qbUsers, bundle) },
                Action1 { error -> callbackInlined.onError(QBResponseException(error.message)) })
    }
}
