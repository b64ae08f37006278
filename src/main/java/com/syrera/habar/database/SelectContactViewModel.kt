/*
 * Selectable list item wrapping a Contact, keyed by its qbUserId and shown through the contact's
 * own string form.
 */
package com.syrera.habar.database

class SelectContactViewModel(
    val contact: Contact,
    selected: Boolean = false
) : SelectViewModel(
    id = contact.qbUserId,
    selected = selected
) {

    override fun toString(): String {
        return contact.toString()
    }

}
