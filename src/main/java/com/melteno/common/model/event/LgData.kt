package com.melteno.common.model.event

/**
 * A config value kept as the text it was given in.
 */
data class LgData(val value: String)
