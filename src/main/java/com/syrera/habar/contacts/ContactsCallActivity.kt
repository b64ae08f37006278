/*
 * Shows the calling screen by adding a ContactsCallFragment to flContainer, then passes each
 * session creation result to every attached fragment that implements QbSessionStateCallback.
 */
package com.syrera.habar.contacts

import com.syrera.habar.R
import com.syrera.habar.base.SessionChatBaseActivity
import com.syrera.habar.utils.qb.QbSessionStateCallback

class ContactsCallActivity : SessionChatBaseActivity() {
    override fun getResId(): Int {
        return R.layout.activity_for_fragment
    }

    override fun initViews() {
        supportFragmentManager
            .beginTransaction()
            .add(R.id.flContainer, ContactsCallFragment.newInstance())
            .commit()
    }

    override fun onSessionCreated(success: Boolean) {
        // Only fragments that implement the callback pass the filter, so the cast below cannot
        // throw.
        supportFragmentManager?.fragments?.filter { it is QbSessionStateCallback }?.forEach { fragment ->
            (fragment as QbSessionStateCallback).onSessionCreated(success)
        }
    }
}
