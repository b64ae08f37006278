package com.syrera.habar.koran

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.syrera.habar.R
import com.syrera.habar.await
import com.syrera.habar.idleUntil
import android.view.View
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import com.syrera.habar.koran.mvp.view.AyatActivity
import com.syrera.habar.settings.SettingsActivity
import com.syrera.habar.utils.SharedPrefsHelper
import com.syrera.habar.settings.koran.interactor.SettingsKoranInteractor
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The Koran tests' shared steps. */

/** The texts downloaded as the settings screen does it. */
fun download() {
    val interactor = SettingsKoranInteractor()
    interactor.getKoranVariants().await()
    assertTrue(interactor.loadAllDefaults().await())
}

/** The list's rows laid out, after its fades have run. */
fun RecyclerView.rows(): Int {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    measure(0, 0); layout(0, 0, 480, 4000)
    return childCount
}

fun RecyclerView.texts(id: Int) = (0 until childCount).mapNotNull { getChildAt(it).findViewById<TextView>(id)?.text?.toString() }

/** A sura opened with the intent the sura list sends, its ayats laid out. */
fun openSura(index: Int): AyatActivity {
    val intent = Intent(RuntimeEnvironment.getApplication(), AyatActivity::class.java)
            .putExtra(AyatActivity.KEY_KORAN_POSITION, KoranPosition(index, "Sura $index", 1))
    val ayat = Robolectric.buildActivity(AyatActivity::class.java, intent).setup().get()
    val list = ayat.findViewById<RecyclerView>(R.id.ac_ayat_rv)
    idleUntil { list.adapter!!.itemCount > 0 }
    list.rows()
    return ayat
}

/** Alice, signed in as the app does it after registering. */
fun signIn() {
    val user = QBUsers.signUpSignInTask(QBUser("alice", "secret12").apply { fullName = "Alice" }).perform()
    SharedPrefsHelper.getInstance().saveQbUser(user.apply { password = "secret12" })
}

/** Settings -> Koran, as the settings list opens it, for a signed-in user with the texts downloaded. */
fun koranSettings(): SettingsActivity {
    signIn()
    download()
    val intent = Intent(RuntimeEnvironment.getApplication(), SettingsActivity::class.java)
    val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    idleUntil { settings.findViewById<TextView>(R.id.profileName)?.text?.toString() == "Alice" }
    settings.findViewById<View>(R.id.settingsKoran).performClick()
    idleUntil { settings.findViewById<View>(R.id.settings_koran)?.visibility == View.VISIBLE }
    return settings
}
