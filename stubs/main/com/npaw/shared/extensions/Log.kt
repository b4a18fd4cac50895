/*
 * Stand-in for the analytics SDK's shared logging (the SDK's other classes are not in this
 * repository): the Log object that each part hangs its logger on, and Logger over android.util.Log.
 */
package com.npaw.shared.extensions

object Log {
    val core: Logger = Logger("NPAW-CORE")
}

class Logger(private val tag: String) {
    fun verbose(message: String) { android.util.Log.v(tag, message) }
    fun debug(message: String) { android.util.Log.d(tag, message) }
    fun info(message: String) { android.util.Log.i(tag, message) }
    fun warn(message: String) { android.util.Log.w(tag, message) }
    fun error(message: String) { android.util.Log.e(tag, message) }
}
