/*
 * Gson adapter that converts UserGeo's timestamp between a Date and an ISO-8601 UTC string using
 * Joda-Time, and writes JSON null for a missing date.
 */
package com.syrera.habar.rest.models

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.util.Date
import org.joda.time.DateTime
import org.joda.time.Instant

class UserGeoDateTypeAdapter : TypeAdapter<Date?>() {
    override fun write(out: JsonWriter?, value: Date?) {
        if (value != null){
            // Joda's Instant prints in UTC, so the written string does not depend on the device's
            // time zone.
            out.apply {  out?.value(DateTime(value.time).toInstant().toString()) }
        } else {
            out?.nullValue()
        }
    }

    override fun read(reader: JsonReader?): Date? {
        return try {
            // Any failure, including a non-string token, yields null instead of aborting the whole
            // parse.
            Instant.parse(reader?.nextString()).toDate()
        } catch (e: Exception) {
            // не получилось распарсить, остальное неважно
            null
        }
    }
}
