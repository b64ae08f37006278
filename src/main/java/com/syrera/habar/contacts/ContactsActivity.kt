/*
 * Shows the contacts screen by adding a ContactsFragment to the flContainer of a shared layout,
 * and later passes the session creation result down to the attached fragments.
 */
package com.syrera.habar.contacts

import com.syrera.habar.R
import com.syrera.habar.base.SessionChatBaseActivity
import com.syrera.habar.utils.qb.QbSessionStateCallback

class ContactsActivity : SessionChatBaseActivity() {
    override fun getResId(): Int {
        return R.layout.activity_for_fragment
    }

    override fun initViews() {
        supportFragmentManager
            .beginTransaction()
            .add(R.id.flContainer, ContactsFragment.newInstance())
            .commit()
    }

    override fun onSessionCreated(success: Boolean) {
        // The filter keeps only fragments implementing QbSessionStateCallback, so the cast below
        // cannot fail; other fragments never hear of the session.
        supportFragmentManager?.fragments?.filter { it is QbSessionStateCallback }?.forEach { fragment ->
            (fragment as QbSessionStateCallback).onSessionCreated(success)
        }
    }
}
