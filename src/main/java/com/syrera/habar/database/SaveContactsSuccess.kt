package com.syrera.habar.database

import rx.functions.Action1

/**
 * Does nothing with the saved contacts; a subscriber is still required.
 */
internal object SaveContactsSuccess : Action1<Iterable<Contact>> {
    override fun call(contacts: Iterable<Contact>) {}
}
