/*
 * Fetches the FastData configuration from the analytics host over HTTPS, and falls back to the
 * default configuration whenever the request or parsing fails. requestConfig builds a fresh GET
 * request with buildRequest, hands it to the OkHttpWrapper's asynchronous send on the IO
 * dispatcher, and suspends until one of the callback methods resumes it. The body is parsed into
 * Response, whose "q" field carries the configuration returned to the caller.
 */
package com.npaw.core.consumers.nqs.fastdata

import com.npaw.balancer.utils.extensions.MOSHI
import com.npaw.core.CoreAnalytics
import com.npaw.core.consumers.nqs.HttpClientCallback
import com.npaw.core.consumers.nqs.OkHttpWrapper
import com.npaw.shared.extensions.Log
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.Request

internal class FastDataService(
  private val accountCode: String,
  private val defaultFastDataConfig: FastDataConfig,
  private val httpClient: OkHttpWrapper,
  private val userAgent: String,
  private val coreAnalytics: CoreAnalytics
) {

  /**
   * The host is read from coreAnalytics on each call, and timemark holds the current epoch
   * milliseconds, so two requests made at different moments have different URLs.
   */
  private fun buildRequest() = Request.Builder()
    .get()
    .header("User-Agent", userAgent)
    .url(
      HttpUrl.Builder()
        .scheme("https")
        .host(coreAnalytics.host)
        .addPathSegment("data")
        .addQueryParameter("outputformat", "json")
        .addQueryParameter("accountCode", accountCode)
        .addQueryParameter("pluginVersion", "7.2.3-android-sdk")
        .addQueryParameter("timemark", System.currentTimeMillis().toString())
        .build()
    )
    .build()

  /**
   * Requests the config of FastData and if it gets any error, the default fast data config will be
   * returned.
   */
  suspend fun requestConfig(): FastDataConfig = coroutineScope {
    withContext(Dispatchers.IO) {
      // suspendCoroutine turns the callback API into a suspending call: the coroutine stays parked
      // until onFailure or onResponse calls resume.
      suspendCoroutine { continuation ->
        httpClient.sendAsync(buildRequest(), object : HttpClientCallback {
          override fun onFailure(url: HttpUrl, error: Throwable) {
            Log.core.warn("Failed to get FastData response from $url")
            // Network errors are not rethrown; the caller simply receives defaultFastDataConfig.
            continuation.resume(defaultFastDataConfig)
          }

          override fun onResponse(url: HttpUrl, response: String) {
            // runCatching turns both a thrown parse error and a null result, which is converted
            // into an IOException, into null, so any unreadable body reaches the fallback branch.
            val parsedResponse = runCatching {
              MOSHI.adapter(Response::class.java).fromJson(response)
                ?: throw IOException("Moshi could not parse $response")
            }.getOrNull()
            if (parsedResponse != null) {
              continuation.resume(parsedResponse.config)
            } else {
              Log.core.warn("Failed to parse FastData response from $url")
              continuation.resume(defaultFastDataConfig)
            }
          }
        })
      }
    }
  }

  /**
   * Response wraps the JSON key "q", matching a body shaped like {"q": {...}}.
   */
  @JsonClass(generateAdapter = true)
  data class Response(@Json(name = "q") val config: FastDataConfig)
}
