/*
 * Lets the user pick a location-sharing state from a list and hands that choice back to whoever
 * opened the screen. The presenter builds one row per state, and a tap on a row reaches
 * stateSelected through the view interface. stateSelected puts the state into a RESULT_OK Intent,
 * adds the message, user and chat ids it was opened with, and then closes the screen. initViews
 * starts FetchLocationService and sets up the action bar with a title and an up arrow.
 */
package com.syrera.habar.location.user_settings.time

import android.content.Intent
import android.view.MenuItem
import com.arellomobile.mvp.presenter.InjectPresenter
import com.syrera.habar.R
import com.syrera.habar.base.mvp.BaseGroupieListActivity
import com.syrera.habar.extensions.extras
import com.syrera.habar.location.FetchLocationService
import com.syrera.habar.location.user_settings.LocationSharingState
import com.xwray.groupie.Group

class ChatSettingsAccessListActivity : BaseGroupieListActivity<Group>(), ChatSettingsAccessListView {

    @InjectPresenter
    lateinit var presenter: ChatSettingsAccessListPresenter

    companion object {
        const val TAG = "ChatSettingsAccessListActivity"
        const val ARG_MESSAGE = "ARG_MESSAGE"
        const val ARG_USER = "ARG_USER"
        const val ARG_CHAT = "ARG_CHAT"
        const val ARG_STATE = "ARG_STATE"
        const val REQUEST_CODE = 1261
    }

    /**
     * These are kept under ARG_MESSAGE, ARG_CHAT and ARG_USER, the same keys stateSelected writes
     * into the result, so the caller gets back the ids it sent and can match the answer to them;
     * each may be null.
     */
    private var messageId by extras<String?>(ARG_MESSAGE)
    private var chatId by extras<String?>(ARG_CHAT)
    private var userId by extras<Int?>(ARG_USER)

    /**
     * The up arrow only finishes, and no result is set, so the caller sees the default
     * RESULT_CANCELED.
     */
    override fun onOptionsItemSelected(item: MenuItem) =
        if (item.itemId == android.R.id.home) {
            finish()
            true
        } else super.onOptionsItemSelected(item)

    override fun initViews() {
        super.initViews()

        // The service is started every time initViews runs, before any state has been chosen.
        startService(Intent(applicationContext, FetchLocationService::class.java))

        supportActionBar?.apply {
            title = getString(R.string.ActivityUserLocationSettingsTitle)
            elevation = 0F
            setDisplayHomeAsUpEnabled(true)
        }
    }

    override fun dispatchException(throwable: Throwable?) {
    }

    // Returns the chosen state along with the extras this screen was opened with.
    override fun stateSelected(state: LocationSharingState) {
        setResult(
            RESULT_OK,
            Intent()
                .putExtra(ARG_STATE, state)
                .putExtra(ARG_MESSAGE, messageId)
                .putExtra(ARG_USER, userId)
                .putExtra(ARG_CHAT, chatId)
        )

        // Finishing only after setResult means the caller's onActivityResult receives RESULT_OK
        // with these extras.
        finish()
    }
}
