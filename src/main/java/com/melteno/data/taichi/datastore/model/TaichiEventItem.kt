package com.melteno.data.taichi.datastore.model

/** One Taichi revenue event as ToolKitHelper sends it on (the config keys are the property names). */
data class TaichiEventItem(
    val event_name: String = "",
    val value: Double? = null,
    val platform: List<String>? = null,
    val adjust_token: String? = null
)
