/* Stand-in for the analytics SDK's thread helper. */
package com.npaw.core.util.thread

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object TaskUtil {
    /**
     * Runs the block on the looper's thread and returns its result: at once when already there,
     * else waiting for it (1 s at most, then null). Without a looper it returns null.
     */
    fun <T> runSyncIn(looper: Looper?, block: () -> T?): T? {
        if (looper == null) return null
        if (looper.thread == Thread.currentThread()) return block()
        var result: T? = null
        val done = CountDownLatch(1)
        Handler(looper).post {
            try {
                result = block()
            } finally {
                done.countDown()
            }
        }
        done.await(1, TimeUnit.SECONDS)
        return result
    }
}
