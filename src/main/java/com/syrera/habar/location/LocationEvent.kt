/*
 * Carries one location-related event, whose kind is one of three Type values.
 */
package com.syrera.habar.location

class LocationEvent(
        val type: Type) {

    enum class Type {
        ACCEPT_ENABLING_GPS,
        DISMISS_ENABLING_GPS,
        STATE_CHANGED
    }
}
