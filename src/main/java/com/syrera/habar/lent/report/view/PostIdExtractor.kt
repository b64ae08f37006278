package com.syrera.habar.lent.report.view

import android.app.Activity
import kotlin.reflect.KProperty

// Reads the extra stored under key (or the property name) from the activity's intent.
internal class PostIdExtractor (
        private val key: String?,
        private val defaultValue: Int?
) : Function2<Activity, KProperty<*>, Int?> {
    /**
     * If the intent, its extras or the key is missing, defaultValue is returned. A non-Int extra
     * throws ClassCastException.
     */
    override fun invoke(t: Activity, property: KProperty<*>): Int? {
        val name = key ?: property.name
        val value = t.intent?.extras?.get(name) ?: defaultValue
        if (value != null && value !is Int) {
            throw ClassCastException("Property for $name has different class type")
        }
        return value as Int?
    }
}
