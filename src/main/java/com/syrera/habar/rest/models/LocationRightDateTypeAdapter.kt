/*
 * Maps Date to and from JSON strings shaped "dd-MM-yyyy HH:mm:ss z", formatted and parsed with the
 * default locale.
 */
package com.syrera.habar.rest.models

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class LocationRightDateTypeAdapter : TypeAdapter<Date>() {
    private val dateFormat = SimpleDateFormat("dd-MM-yyyy HH:mm:ss z", Locale.getDefault())

    override fun write(out: JsonWriter?, value: Date?) {
        // A null date becomes a JSON null.
        if (value != null) {
            out?.value(dateFormat.format(value))
        } else {
            out?.nullValue()
        }
    }

    override fun read(reader: JsonReader?): Date? {
        // Any exception from reading or parsing yields null rather than ending the whole parse.
        return try {
            dateFormat.parse(reader?.nextString())
        } catch (e: Exception) {
            null
        }
    }
}
