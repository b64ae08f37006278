/*
 * Reads a required String from the activity's launch intent extras. The key is `key` or the
 * property name. The default applies when the extras or the key are missing.
 */
package com.syrera.habar.chat

import android.app.Activity
import kotlin.reflect.KProperty

class StringExtra(val key: String? = null, private val defaultValue: Any?) : (Activity, KProperty<*>) -> String {
    override fun invoke(thisRef: Activity, property: KProperty<*>): String {
        val thisKey = key ?: property.name;
        val bundle = thisRef.intent?.extras;
        val value = if (bundle != null) {
            bundle.get(thisKey) ?: defaultValue
        } else {
            defaultValue
        }
        // A stored value or default that is not a String throws here.
        if (value != null && value !is String) {
            throw ClassCastException("Property for $thisKey has different class type");
        }
        // The result is non-null, so a missing extra with a null default throws.
        return value as String;
    }
}
