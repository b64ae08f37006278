/*
 * Stores LocationRightType in JSON as its ordinal, such as 2 for the third constant, and reads it
 * back by indexing values(); reordering the constants changes what stored numbers mean.
 */
package com.syrera.habar.rest.models

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.syrera.habar.base.models.LocationRightType

class LocationRightTypeTypeAdapter : TypeAdapter<LocationRightType>() {
    override fun write(out: JsonWriter?, value: LocationRightType?) {
        if (value != null) {
            out?.value(value.ordinal)
        } else {
            out?.nullValue()
        }
    }

    override fun read(reader: JsonReader?) = LocationRightType.values()[reader?.nextInt() ?: 0]
}
