/*
 * Selectable list item wrapping a UserModel, keyed by the user's id and shown by full name.
 */
package com.syrera.habar.database

class SelectUserViewModel(
    val user: UserModel,
    selected: Boolean = false
) : SelectViewModel(
    id = user.id,
    selected = selected
) {
    override fun toString(): String {
        return user.fullName
    }
}
