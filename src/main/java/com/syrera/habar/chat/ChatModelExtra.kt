/*
 * Reads the ChatModel from the activity's launch intent extras. The key is `key` or the property
 * name. The default applies when extras are absent or the key is missing.
 */
package com.syrera.habar.chat

import android.app.Activity
import com.syrera.habar.database.ChatModel
import kotlin.reflect.KProperty

class ChatModelExtra(val key: String? = null, private val defaultValue: Any?) : (Activity, KProperty<*>) -> ChatModel {
    override fun invoke(thisRef: Activity, property: KProperty<*>): ChatModel {
        val thisKey = key ?: property.name;
        val bundle = thisRef.intent?.extras;
        val value = if (bundle != null) {
            bundle.get(thisKey) ?: defaultValue
        } else {
            defaultValue
        }
        // Either a stored value or a default of another type throws here.
        if (value != null && value !is ChatModel) {
            throw ClassCastException("Property for $thisKey has different class type");
        }
        // The result is non-null, so a missing extra with a null default throws.
        return value as ChatModel;
    }
}
