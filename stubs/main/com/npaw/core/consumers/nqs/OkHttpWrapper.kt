/* Stand-in for the analytics SDK's HTTP client: sends requests with OkHttp off the caller's thread. */
package com.npaw.core.consumers.nqs

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

interface HttpClientCallback {
    fun onFailure(url: HttpUrl, error: Throwable)
    fun onResponse(url: HttpUrl, response: String)
}

class OkHttpWrapper(private val client: OkHttpClient) {
    /** A body comes back through onResponse; a failed call or an unsuccessful status through onFailure. */
    fun sendAsync(request: Request, callback: HttpClientCallback) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = callback.onFailure(request.url, e)

            override fun onResponse(call: Call, response: Response) = response.use {
                if (it.isSuccessful) callback.onResponse(request.url, it.body?.string().orEmpty())
                else callback.onFailure(request.url, IOException("HTTP ${it.code}"))
            }
        })
    }
}
