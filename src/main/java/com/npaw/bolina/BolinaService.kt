/*
 * Creates native proxies through JNI and keeps them running inside an Android service.
 * Proxy.createOrNull prepares a certificate and config, builds the native proxy and wraps its
 * pointer, port and token. Constructing a Proxy starts the service with that pointer, and the
 * service runs each new pointer on one shared background thread. requestBuilder then routes HTTP
 * requests through the local proxy.
 */
package com.npaw.bolina

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.npaw.bolina.extension.Log as BolinaLog
import com.npaw.bolina.models.api.NativeConfig
import com.npaw.qa.defaultConfig
import com.npaw.shared.extensions.Log
import com.squareup.moshi.Moshi
import java.io.File
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import okhttp3.HttpUrl
import okhttp3.Request

internal class BolinaService : Service() {
    class Proxy private constructor(
        private val context: Context,
        private val pointer: Long,
        private val port: Int,
        private val token: String,
    ) {
        companion object Factory {
            fun createOrNull(
                context: Context,
                accountCode: String,
                uuid: String? = null,
                config: String? = null,
            ): Proxy? {
                // The certificate is copied from the raw resource only when cache/certs/root.pem
                // is missing, so an existing file is reused as is.
                val certificateFile = File(context.cacheDir, "certs").apply { mkdirs() }.resolve("root.pem").apply {
                    if (!exists()) context.resources.openRawResource(R.raw.certificate).use { input ->
                        outputStream().use { output -> input.copyTo(output) }
                    }
                }

                val secret = "${accountCode}-secret"
                val generatedUUID = uuid ?: UUID.randomUUID().toString()
                val packageName = context.packageName
                val textConfig = config ?: Moshi.Builder().build()
                    .adapter(NativeConfig::class.java)
                    .toJson(defaultConfig(accountCode))
                // A null native result makes the factory return null, and no service is started.
                return createProxy(
                    id = accountCode,
                    secret = secret,
                    uuid = generatedUUID,
                    packageName = packageName,
                    configFolderPath = context.cacheDir.absolutePath,
                    configJSON = textConfig
                )?.let { Proxy(context, it.pointer, it.port, it.token) }
            }
        }
        private val intent = Intent(context, BolinaService::class.java)
            .putExtra("proxyPointer", pointer)

        init {
            context.startService(intent)
        }

        fun updateConfig(config: String?) {
            with(BolinaLog) { Log.bolina.debug("Updating Bolina config: $config") }
            config?.let { updateProxyConfig(pointer, it) }
        }

        fun requestBuilder(baseRequestBuilder: Request.Builder = Request.Builder(), baseUrl: HttpUrl): Request.Builder {
            val fullUrl = HttpUrl.Builder()
                .scheme("http")
                .host("127.0.0.1")
                .port(port)
                .addQueryParameter("url", baseUrl.toString())
                .build()
            return baseRequestBuilder
                .header("Codavel-Token", token)
                .url(fullUrl)
        }

        fun destroy() {
            // Stopping the service leads to onDestroy, which queues stopProxy for every pointer it
            // registered, not only this one.
            context.stopService(intent)
        }
    }

    data class ProxyInfo(
        val pointer: Long,
        val port: Int,
        val token: String,
    )

    override fun onBind(intent: Intent?): IBinder? = null

    private val proxyPointers: MutableSet<Long> = Collections.synchronizedSet(mutableSetOf())

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // A missing extra yields Long.MIN_VALUE and is ignored. add returns false for a pointer
        // already seen, so each pointer is run at most once per service instance.
        intent?.getLongExtra("proxyPointer", Long.MIN_VALUE)?.takeIf { pointer ->
            pointer != Long.MIN_VALUE && proxyPointers.add(pointer)
        }?.let {
            executor.execute { runProxy(it) }
        }
        // After the process is killed, the system does not recreate the service on its own.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        proxyPointers.forEach { pointer ->
            executor.execute { stopProxy(pointer) }
        }
    }

    private companion object {
        /**
         * The library loads on first use of the companion, before any external function can be
         * called.
         */
        init {
            System.loadLibrary("bolina")
        }

        /**
         * This executor is shared by every service instance and runs runProxy and stopProxy tasks
         * one at a time, in submission order.
         */
        val executor: ExecutorService = Executors.newSingleThreadExecutor()

        external fun createProxy(
            id: String,
            secret: String,
            uuid: String,
            packageName: String,
            configFolderPath: String,
            configJSON: String,
        ): ProxyInfo?

        external fun runProxy(pointer: Long)

        external fun stopProxy(pointer: Long)

        external fun updateProxyConfig(pointer: Long, config: String)
    }
}
