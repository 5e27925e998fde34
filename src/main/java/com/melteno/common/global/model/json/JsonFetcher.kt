package com.melteno.common.global.model.json

/** GlobalTrack's fetcher is ToolKit's: one download through the config.server setting. */
typealias JsonFetcher = com.melteno.common.model.json.JsonFetcher
