package com.syrera.habar.utils.qb

/**
 * Told by the hosting activity whether its QuickBlox chat session could be created.
 */
interface QbSessionStateCallback {
    fun onSessionCreated(success: Boolean)
}
