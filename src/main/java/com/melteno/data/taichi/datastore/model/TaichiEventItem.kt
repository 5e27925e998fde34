package com.melteno.data.taichi.datastore.model

/**
 * One Taichi revenue event of the config: its name, the revenue (USD) at which it is reached, the
 * platforms it goes to ("firebase", "facebook"; none means Firebase), its Adjust token and the time
 * window [first day, last day] in which it counts (none means any day). The field names are the
 * config's JSON keys.
 */
data class TaichiEventItem(
    val event_name: String = "",
    val value: Double? = null,
    val platform: List<String>? = null,
    val adjust_token: String? = null,
    val window: List<Int>? = null
)
