package com.syrera.habar.lent

import com.pixplicity.easyprefs.library.Prefs
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import com.syrera.habar.lent.base.model.LentCreateModel
import com.syrera.habar.lent.subscriptions.LentSubscriptionsDataManager
import com.syrera.habar.rest.services.LentService
import com.syrera.habar.stub.server.BackendServer
import com.syrera.habar.utils.SharedPrefsHelper
import android.app.Activity
import android.content.Intent
import android.view.ViewGroup
import android.widget.ListView
import com.syrera.habar.lent.main.view.LentMainActivity
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The feed tests' people: QuickBlox accounts with a backend session, one of them the device's user at a time. */
object LentPeople {

    fun signUp(login: String, name: String): QBUser =
            QBUsers.signUpSignInTask(QBUser(login, "secret-$login").apply { fullName = name }).perform()
                    .apply { password = "secret-$login" }

    /** [user] becomes the device's user: remembered as the app does after registering, with its backend session. */
    fun actAs(user: QBUser) {
        QBUsers.signIn(QBUser(user.login, user.password)).perform()
        SharedPrefsHelper.getInstance().saveQbUser(user)
        BackendServer.signIn("+1555${user.id}", user.id).forEach { (k, v) -> Prefs.putString(k, v) }
        // the feed's caches keep the user they were made for
        LentDataManager.instance = null
        LentSubscriptionsDataManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    fun me(): Int = SharedPrefsHelper.getInstance().qbUserId

    /** [user] posts through the app's own api. */
    fun post(user: QBUser, text: String, tags: List<String> = emptyList()): Int {
        actAs(user)
        return LentService.lentApi.createPost(LentCreateModel("", text, null, emptySet(), null, tags)).toBlocking().first().newsId
    }
}

/** Chooses the item at [position] of the popup menu shown last. */
fun chooseInPopup(position: Int) {
    val content = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
    (content as? ListView ?: (content as ViewGroup).getChildAt(0) as ListView).performItemClick(null, position, position.toLong())
}

/** The feed's home, opened as the app's home screen opens it. */
fun home(): LentMainActivity {
    val app = RuntimeEnvironment.getApplication()
    return Robolectric.buildActivity(LentMainActivity::class.java, Intent(app, LentMainActivity::class.java)).setup().get()
}

/** The screen that [from] started, which must be a [type]. */
fun <T : Activity> next(from: Activity, type: Class<T>): T {
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(type.name, intent.component!!.className)
    return Robolectric.buildActivity(type, intent).setup().get()
}
