package com.syrera.habar.rest.models

/** The Muslim holidays of the year. */
data class Holidays(val holidays: List<Holiday>)
