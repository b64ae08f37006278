/*
 * Chooses whether contacts are shown and picked by phone or by email.
 */
package com.syrera.habar.adapter

enum class ContactShareType {
    PHONE,
    EMAIL
}
