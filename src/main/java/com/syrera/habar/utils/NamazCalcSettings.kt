/*
 * Preference key strings for the prayer-time calculation settings and font size, each held in
 * text.
 */
package com.syrera.habar.utils

enum class NamazCalcSettings(val text: String) {
  CALC_METHOD("namaz_calc_method"),
  ASR_CALC_METHOD("namaz_calc_asr_calc"),
  HIGH_LATS_METHOD("namaz_calc_high_lats"),
  CALC_METHOD_CUSTOM_FAJR_VALUE("namaz_calc_method_custom_fadgr_value"),
  CALC_METHOD_CUSTOM_ISHA_VALUE("namaz_calc_method_custom_isha_value"),

  FONT_SIZE("font_size"),


}
