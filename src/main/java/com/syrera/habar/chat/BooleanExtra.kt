/*
 * Reads a Boolean from the activity's launch intent extras. The key is `key` or, when that is
 * null, the property name. The default is used when there are no extras or the key is missing.
 */
package com.syrera.habar.chat

import android.app.Activity
import kotlin.reflect.KProperty

class BooleanExtra(val key: String? = null, private val defaultValue: Any?) : (Activity, KProperty<*>) -> Boolean {
    override fun invoke(thisRef: Activity, property: KProperty<*>): Boolean {
        val thisKey = key ?: property.name;
        val bundle = thisRef.intent?.extras;
        val value = if (bundle != null) {
            bundle.get(thisKey) ?: defaultValue
        } else {
            defaultValue
        }
        // A stored value or default of another type fails here, naming the key.
        if (value != null && value !is Boolean) {
            throw ClassCastException("Property for $thisKey has different class type");
        }
        // A null default with no extra makes this non-null cast throw.
        return value as Boolean;
    }
}
