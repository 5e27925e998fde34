/*
 * Two helpers: one returns the device's current time without any network access, the other checks
 * whether the active network claims internet capability.
 */
package com.melteno.common.global.model.extension

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log
import java.net.URL
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

const val TAG: String = "GlobalTrack"

// 不访问网络，始终返回本地当前时间
fun URL.getNetTime(context: Context, readTimeout: Int, connectTimeout: Int) : Date {
    // runBlocking holds the calling thread until the IO block returns the local Date, which is
    // logged first at error level.
    return runBlocking(Dispatchers.IO) {
        try {
            Log.e(TAG, "No network connection")
            Date()
        } catch (e: Exception) {
            Log.e(TAG, "getNetTime: $e")
            Date()
        }
    }
}

fun isInternetConnected(context: Context): Boolean {
    // 获取连接管理器
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    connectivityManager?.let { cm ->
        // 获取当前网络的 NetworkCapabilities
        val activeNetwork = cm.activeNetwork ?: return false
        // The capability only says the network claims internet access, not that access was
        // validated; a missing service, network or capabilities gives false.
        val networkCapabilities = cm.getNetworkCapabilities(activeNetwork) ?: return false

        // 检查是否具备互联网连接能力
        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    return false
}
