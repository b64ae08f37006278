/*
 * Restriction levels, each persisted as one of the integers 0 to 2.
 */
package com.syrera.habar.settings.data_restriction

enum class DataRestrictionType(val type: Int) {
    NEVER(0),
    WI_FI(1),
    WIFI_AND_MOBILE(2);

    companion object {
        /**
         * first throws NoSuchElementException for any integer outside 0 to 2.
         */
        fun from(findValue: Int): DataRestrictionType = DataRestrictionType.values().first { it.type == findValue }
    }
}
