package com.melteno.common.model.json

import com.ixnotia.admediation.common.DGAdConfigServer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads a JSON text, through the config.server setting (DGAdConfigServer). A body may be empty;
 * an HTTP error throws.
 */
class JsonFetcher {
    fun fetchJsonFromUrl(url: String): String {
        val connection = URL(DGAdConfigServer.redirect(url)).openConnection() as HttpURLConnection
        try {
            // Set before responseCode, which is what connects: 10 seconds each for connecting and
            // reading.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            // Any status outside 2xx throws, redirects included; the message names the final URL.
            if (connection.responseCode !in 200..299) {
                throw IOException("HTTP ${connection.responseCode} for ${connection.url}")
            }
            return connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }
}
