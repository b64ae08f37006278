package com.syrera.habar.rest.models

/** The suras of one Koran variant, in order. */
data class SuraContainer(val sura: List<Sura>)
