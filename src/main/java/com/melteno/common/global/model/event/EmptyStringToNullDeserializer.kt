package com.melteno.common.global.model.event

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads a Double from a JSON number or numeric string; an empty string gives null.
 */
class EmptyStringToNullDeserializer : JsonDeserializer<Double?> {
    /**
     * Any other string, like "abc" or " ", or an object makes asDouble throw.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Double? =
        if (json.isJsonPrimitive && json.asJsonPrimitive.isString && json.asString.isEmpty()) null else json.asDouble
}
