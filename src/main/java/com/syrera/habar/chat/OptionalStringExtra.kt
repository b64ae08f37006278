/*
 * Reads an optional String from the activity's launch intent extras. The key is `key` or the
 * property name. The default is used when the extras or the key are missing.
 */
package com.syrera.habar.chat

import android.app.Activity
import kotlin.reflect.KProperty

class OptionalStringExtra(val key: String? = null, private val defaultValue: Any?) : (Activity, KProperty<*>) -> String? {
    override fun invoke(thisRef: Activity, property: KProperty<*>): String? {
        val thisKey = key ?: property.name;
        val bundle = thisRef.intent?.extras;
        val value = if (bundle != null) {
            bundle.get(thisKey) ?: defaultValue
        } else {
            defaultValue
        }
        // Null passes this check; any non-String value, including the default, throws.
        if (value != null && value !is String) {
            throw ClassCastException("Property for $thisKey has different class type");
        }
        return value as String?;
    }
}
