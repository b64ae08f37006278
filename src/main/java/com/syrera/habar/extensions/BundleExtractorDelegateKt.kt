/*
 * Builds BundleExtractorDelegate properties that read an Activity's intent extras or a Fragment's
 * arguments. The key is explicit or else the property's own name, and defaultValue is used when
 * the entry is absent. The lookup runs once on first access and the delegate then caches it.
 */
@file:JvmName("BundleExtractorDelegateKt")

package com.syrera.habar.extensions

import android.app.Activity
import android.os.Bundle
import android.support.v4.app.Fragment

import kotlin.properties.ReadWriteProperty

inline fun <reified T> Activity.extras(
        key: String? = null,
        defaultValue: T? = null
): ReadWriteProperty<Activity, T> {
    return BundleExtractorDelegate<Activity, T> { thisRef, property ->
        val property = key ?: property.name
        val value = thisRef.intent?.extras?.get(property) ?: defaultValue;
        // The reified T makes this check real: a String property whose extra was put as an Int 5
        // fails here instead of later.
        if (value != null && value !is T) throw ClassCastException("Property for $property has different class type");
        value as T
    }
}

private inline fun <reified T> Fragment.args(
        key: String? = null,
        defaultValue: T? = null
): ReadWriteProperty<Fragment, T> {
    return BundleExtractorDelegate<Fragment, T> { thisRef, property ->
        val property = key ?: property.name
        val value = thisRef.arguments?.get(property) ?: defaultValue;
        if (value != null && value !is T) throw ClassCastException("Property for $property has different class type");
        value as T
    }
}

private inline fun <reified T> extractFromBundle(
        bundle: Bundle?,
        key: String? = null,
        defaultValue: T? = null
): T {
    val value = bundle?.get(key) ?: defaultValue;
    if (value != null && value !is T) throw ClassCastException("Property for $key has different class type");
    return value as T
}
