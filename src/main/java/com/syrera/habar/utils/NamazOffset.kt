package com.syrera.habar.utils

/**
 * Keys for per-prayer time offsets; toString returns the constant name, not text.
 */
enum class NamazOffset(val text: String){
  FAJR("fajr_offset"),
  SHURUK("shuruk_offset"),
  ZUHR("zuhr_offset"),
  ASR("asr_offset"),
  MAGRIB("magrib_offset"),
  ISHA("isha_offset");

  override fun toString(): String = name
}
