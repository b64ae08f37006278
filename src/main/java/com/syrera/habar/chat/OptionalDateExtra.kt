/*
 * Reads an optional Date from the activity's launch intent extras. The key is `key` or the
 * property name. The default applies when there are no extras or the key is missing.
 */
package com.syrera.habar.chat

import android.app.Activity
import java.util.Date
import kotlin.reflect.KProperty

class OptionalDateExtra(val key: String? = null, private val defaultValue: Any?) : (Activity, KProperty<*>) -> Date? {
    override fun invoke(thisRef: Activity, property: KProperty<*>): Date? {
        val thisKey = key ?: property.name;
        val bundle = thisRef.intent?.extras;
        val value = if (bundle != null) {
            bundle.get(thisKey) ?: defaultValue
        } else {
            defaultValue
        }
        // Null passes this check; only a non-Date value throws.
        if (value != null && value !is Date) {
            throw ClassCastException("Property for $thisKey has different class type");
        }
        return value as Date?;
    }
}
