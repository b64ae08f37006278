/*
 * Declares an unchecked exception type carrying no message or extra fields.
 */
package com.syrera.habar.extensions

class GoogleApiNotAvailable : RuntimeException()
