/*
 * Accepts an iterable of contacts and performs no action on them.
 */
package com.syrera.habar.database

import rx.functions.Action1

internal object ChatHelperGetQBDialogs1Action3 : Action1<Iterable<Contact>> {

    override fun call(contacts: Iterable<Contact>?) {

    }
}
