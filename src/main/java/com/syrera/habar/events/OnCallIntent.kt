package com.syrera.habar.events

import android.content.Intent

/**
 * Carries the intent that opens the call screen, for whichever screen is in front to start it.
 */
class OnCallIntent {
    var intent: Intent? = null
}
