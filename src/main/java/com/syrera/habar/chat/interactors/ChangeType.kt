/*
 * Kinds of list change that a ChangeData carries.
 */
package com.syrera.habar.chat.interactors

enum class ChangeType {
    ADD, ADDRANGE, REMOVE, UPDATE, CLEAN, INSERT, ADDRANGE_WITH_NAVIGATE,TYPING,TYPING_STOP,LAST_ACTIVITY
}
