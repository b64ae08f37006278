/*
 * Wraps one search query string as an immutable value, nothing more.
 */
package com.syrera.habar.events

class ContactSearch(val query: String)
