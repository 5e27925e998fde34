/*
 * Gson adapter that reads an integer field given either as a JSON number or as numeric text, and
 * writes it back as a number.
 */
package com.melteno.common.model.event

import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

/**
 * StringToIntegerTypeAdapter类，用于将字符串或数字读取为整数
 *
 * 字符串为空或无法转换时返回null
 */
class StringToIntegerTypeAdapter : TypeAdapter<Int>() {
    override fun write(out: JsonWriter?, value: Int?) {
        out?.value(value)
    }

    override fun read(reader: JsonReader?): Int? {
        return when (reader?.peek()) {
            JsonToken.NUMBER -> reader!!.nextInt()
            JsonToken.STRING -> {
                val stringValue = reader!!.nextString()
                if (!stringValue.isNullOrEmpty()) {
                    // Text that is not a whole number within Int range, such as "12.5", gives
                    // null.
                    stringValue.toIntOrNull()

                } else {
                    null
                }
            }

            else -> null
        }
    }
}
