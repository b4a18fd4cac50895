/* Stand-in for the analytics SDK's string helpers. */
package com.npaw.core.util

object StringUtil {
    /** "1280x720@2.5Mbps"; the size or the bitrate part is left out when unknown. */
    @JvmStatic
    fun rendition(height: Int, width: Int, bitrate: Int): String {
        val size = if (width > 0 && height > 0) "${width}x$height" else ""
        val rate = when {
            bitrate <= 0 -> ""
            bitrate < 1_000 -> "${bitrate}bps"
            bitrate < 1_000_000 -> "%.0fKbps".format(java.util.Locale.US, bitrate / 1e3)
            else -> "%.2fMbps".format(java.util.Locale.US, bitrate / 1e6)
        }
        return if (size.isNotEmpty() && rate.isNotEmpty()) "$size@$rate" else size + rate
    }
}
