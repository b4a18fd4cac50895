/* Stand-in for the SDK's plugin entry: here only the CDN balancer's HTTP client. */
package com.npaw

import okhttp3.OkHttpClient

class NpawPlugin {
    val balancer = Balancer()

    class Balancer {
        var client: OkHttpClient = OkHttpClient()
            private set

        fun setCustomOkHttpClient(okHttpClient: OkHttpClient) {
            client = okHttpClient
        }
    }
}
