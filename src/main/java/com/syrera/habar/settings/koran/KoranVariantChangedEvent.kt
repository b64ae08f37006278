/*
 * Event carrying the checked Koran variant, with a log tag built from the class name.
 */
package com.syrera.habar.settings.koran

import com.syrera.habar.rest.models.KoranVariant

class KoranVariantChangedEvent(val checkedVariant: KoranVariant) {
    companion object {
        val TAG = "#HABAR " + KoranVariantChangedEvent::class.java.simpleName
    }
}
