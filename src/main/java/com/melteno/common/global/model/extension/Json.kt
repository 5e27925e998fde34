/*
 * Gson round-trip helpers; the reified TypeToken keeps generic arguments such as List<Int> when
 * parsing.
 */
package com.melteno.common.global.model.extension

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

// 扩展函数
fun <T> T.toJson(): String {
    return Gson().toJson(this)
}

// 泛型扩展函数
inline fun <reified T> String.fromJson(): T {
    val gson = Gson()
    return gson.fromJson(this, object : TypeToken<T>() {}.type)
}
