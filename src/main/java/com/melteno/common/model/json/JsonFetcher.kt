package com.melteno.common.model.json

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads a JSON text. The system property config.server (e.g. http://127.0.0.1:8080), when set,
 * replaces the scheme and host of every URL fetched here. A body may be empty; an HTTP error throws.
 */
class JsonFetcher {
    fun fetchJsonFromUrl(url: String): String {
        val server = System.getProperty("config.server")
        val target = if (server.isNullOrEmpty()) URL(url) else URL(URL(server), URL(url).file)
        val connection = target.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            if (connection.responseCode !in 200..299) {
                throw IOException("HTTP ${connection.responseCode} for $target")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
