/* Stand-in for the analytics SDK's logger (see com.npaw.shared.extensions.Log). */
package com.npaw.analytics.utils

import com.npaw.shared.extensions.Logger
import com.npaw.shared.extensions.Log as SharedLog

private val analyticsLogger = Logger("NPAW-ANALYTICS")

object Log {
    val SharedLog.analytics: Logger
        get() = analyticsLogger
}
