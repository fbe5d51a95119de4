package com.evnovio.kutil

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Plain synchronous HTTP; call it off the main thread.
 */
class NetTools {
    private val client = OkHttpClient()

    fun getRun(url: String): Response {
        return client.newCall(Request.Builder().url(url).build()).execute()
    }
}
