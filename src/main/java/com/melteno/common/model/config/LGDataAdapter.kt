package com.melteno.common.model.config

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.melteno.common.model.event.LgData
import java.lang.reflect.Type

/**
 * Reads an LgData from a JSON string or number; any other JSON keeps its text form.
 */
class LGDataAdapter : JsonDeserializer<LgData> {
    /**
     * Primitives give their text, e.g. 5 gives "5" and true gives "true"; arrays and objects give
     * their JSON.
     */
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): LgData =
        LgData(if (json.isJsonPrimitive) json.asString else json.toString())
}
