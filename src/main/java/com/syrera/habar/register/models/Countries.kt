package com.syrera.habar.register.models

/**
 * The countries a phone number can be registered from, with their calling codes (without "+")
 * and ISO short names. Where several countries share a code, the first listed is the one the code
 * stands for.
 */
class Countries private constructor() {

    val countries: ArrayList<Country> = arrayListOf(
            Country("7", "RU", "Russia"),
            Country("7", "KZ", "Kazakhstan"),
            Country("380", "UA", "Ukraine"),
            Country("375", "BY", "Belarus"),
            Country("998", "UZ", "Uzbekistan"),
            Country("996", "KG", "Kyrgyzstan"),
            Country("992", "TJ", "Tajikistan"),
            Country("993", "TM", "Turkmenistan"),
            Country("994", "AZ", "Azerbaijan"),
            Country("374", "AM", "Armenia"),
            Country("995", "GE", "Georgia"),
            Country("373", "MD", "Moldova"),
            Country("90", "TR", "Turkey"),
            Country("20", "EG", "Egypt"),
            Country("966", "SA", "Saudi Arabia"),
            Country("971", "AE", "United Arab Emirates"),
            Country("974", "QA", "Qatar"),
            Country("98", "IR", "Iran"),
            Country("92", "PK", "Pakistan"),
            Country("62", "ID", "Indonesia"),
            Country("60", "MY", "Malaysia"),
            Country("49", "DE", "Germany"),
            Country("33", "FR", "France"),
            Country("44", "GB", "United Kingdom"),
            Country("1", "US", "United States"))

    /**
     * The country of an ISO code in either case, e.g. "ru" or "RU".
     */
    fun getCountryByShortName(shortName: String): Country? = countries.firstOrNull { it.shortName.equals(shortName, true) }

    fun getCountryByPhoneCode(phoneCode: String): Country? = countries.firstOrNull { it.phoneCode == phoneCode }

    companion object {
        private val instance = Countries()

        fun getInstance(): Countries = instance
    }
}
