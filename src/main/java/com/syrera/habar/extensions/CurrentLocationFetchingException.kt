/*
 * Unchecked exception that carries only an optional cause and no message.
 */
package com.syrera.habar.extensions

class CurrentLocationFetchingException(cause: Throwable?) : RuntimeException(cause)
