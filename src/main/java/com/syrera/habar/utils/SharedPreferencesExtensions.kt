package com.syrera.habar.utils

import android.content.SharedPreferences

/**
 * Single-value writes, each applied at once.
 */
fun SharedPreferences.putInt(key: String, value: Int) = edit().putInt(key, value).apply()

fun SharedPreferences.putBoolean(key: String, value: Boolean) = edit().putBoolean(key, value).apply()

fun SharedPreferences.putLong(key: String, value: Long) = edit().putLong(key, value).apply()

fun SharedPreferences.remove(key: String) = edit().remove(key).apply()
