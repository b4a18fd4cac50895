/* Stand-in for the analytics SDK's timer: calls its listener every interval while started. */
package com.npaw.core.util

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class Timer(private val listener: TimerEventListener, private val intervalMs: Long) {
    interface TimerEventListener {
        fun onTimerEvent(delta: Long)
    }

    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "npaw-timer").apply { isDaemon = true } }
    private var task: ScheduledFuture<*>? = null
    private var last = 0L

    @Synchronized
    fun start() {
        if (task != null || executor.isShutdown) return
        last = System.currentTimeMillis()
        task = executor.scheduleAtFixedRate({
            val now = System.currentTimeMillis()
            listener.onTimerEvent(now - last)
            last = now
        }, intervalMs, intervalMs, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    fun stop() {
        task?.cancel(false)
        task = null
    }

    fun destroy() {
        stop()
        executor.shutdown()
    }
}
