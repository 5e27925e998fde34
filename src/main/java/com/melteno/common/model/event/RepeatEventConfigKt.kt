/*
 * Copies a data class instance by reading the property named like each primary-constructor
 * parameter and passing those values to the constructor by parameter; objects that are not data
 * classes come back unchanged.
 */
package com.melteno.common.model.event

import kotlin.reflect.KClass
import kotlin.reflect.full.memberProperties
import kotlin.reflect.full.primaryConstructor

// 扩展函数，支持数据类的深拷贝
fun <T : Any> T.deepCopy(): T {
    @Suppress("UNCHECKED_CAST")
    val kClass = this::class as KClass<T>

    // 如果不是数据类，直接返回原值
    if (!kClass.isData) return this

    // 获取主构造函数
    val constructor = kClass.primaryConstructor!!

    // 准备递归拷贝参数
    val args = constructor.parameters.associateWith { param ->
        // 获取对应属性值
        val property = kClass.memberProperties.first { it.name == param.name }
        val value = property.get(this)

        // 递归处理数据类类型
        (param.type.classifier as? KClass<*>)?.let { propType ->
            if (propType.isData && value != null) {
                // Recursion happens only when the declared parameter type is itself a data class,
                // so lists and other containers keep the same reference.
                value.deepCopy()
            } else {
                value
            }
        } ?: value
    }

    // 使用 callBy 而不是 call
    return constructor.callBy(args)
}
