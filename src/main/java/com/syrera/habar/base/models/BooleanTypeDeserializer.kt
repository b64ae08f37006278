/*
 * Gson deserializer that reads a boolean from its string form, so flags sent as 0/1 or as quoted
 * text are accepted.
 */
package com.syrera.habar.base.models

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

class BooleanTypeDeserializer : JsonDeserializer<Boolean> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Boolean {
        val value = json.asString
        // Any other text, such as "yes" or "1.0", gives false instead of an error.
        return when (value) {
            "false", "0" -> false
            "true", "1" -> true
            else -> false
        }
    }
}
