/*
 * Plain holder of a country's phone code, short name and full-name string.
 */
package com.syrera.habar.register.models

class Country(
        val phoneCode: String,
        val shortName: String,
        val fullNameRes: String)
