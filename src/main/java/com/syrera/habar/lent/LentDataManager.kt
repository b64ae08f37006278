/*
 * Holds the signed-in user's id, display name and thumbnail URL, plus caches of likes counts per
 * post, in one lazily created shared instance. On construction it loads the name and thumbnail
 * saved in preferences straight away. It then fetches the user on an IO thread. On success it
 * overwrites both fields and saves them back; on failure the saved values stay.
 */
package com.syrera.habar.lent

import android.util.Log
import android.util.SparseArray
import com.syrera.habar.database.UserHelper
import com.syrera.habar.utils.SharedPrefsHelper
import com.pixplicity.easyprefs.library.Prefs
import com.quickblox.users.QBUsers
import rx.Single
import rx.schedulers.Schedulers

class LentDataManager private constructor(){

    val myId = SharedPrefsHelper.getInstance().qbUserId

    var myThumbnail: String
        private set
    var myName: String
        private set

    init {
        myThumbnail = Prefs.getString(KEY_MY_THUMBNAIL, "")
        myName = Prefs.getString(KEY_MY_NAME, "")
        // The constructor returns before this fetch finishes, so callers may read the saved name
        // and thumbnail, or empty strings on a first run, until it completes.
        Single.fromCallable {
            QBUsers.getUser(myId).perform()
        }.subscribeOn(Schedulers.io())
                .subscribe({ user ->
                    val entry = UserHelper.convertToEntry(user)
                    myThumbnail = entry.thumbnailUrl ?: ""
                    myName = user.fullName
                    Prefs.putString(KEY_MY_NAME, myName)
                    Prefs.putString(KEY_MY_THUMBNAIL, myThumbnail)
                }, { e ->
                    Log.w(TAG, "Profile fetch failed, keeping saved values", e)
                })
    }

    /**
     * Both arrays are keyed by post id. LentBaseInteractor treats a likesTtls value as an absolute
     * expiry time in milliseconds and compares it with System.currentTimeMillis().
     */
    val likesCounts = SparseArray<Int>()
    val likesTtls = SparseArray<Long>()

    companion object {
        val TAG = "#HABAR ${LentDataManager::class.java.simpleName}"
        private const val KEY_MY_THUMBNAIL = "KEY_MY_THUMBNAIL"
        private const val KEY_MY_NAME = "KEY_MY_NAME"
        @JvmField
        var instance: LentDataManager? = null
        const val LOCAL_LIKES_TTL = 20000 // 20 seconds

        fun getInstance(): LentDataManager {
            if (instance == null) instance = LentDataManager()
            return instance!!
        }
    }
}
