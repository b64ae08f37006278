/*
 * Error callback that only prints the throwable's stack trace and does not rethrow.
 */
package com.syrera.habar.chat

import kotlin.Unit

internal object StartForResultErrorHandler : (Throwable) -> Unit {
    override fun invoke(p1: Throwable) {
        p1.printStackTrace();
    }
}
