/*
 * Holds one private Logger tagged "NPAW-BOLINA" and exposes it as an extension on the shared Log.
 */
package com.npaw.bolina.extension

import com.npaw.shared.extensions.Logger

private val bolinaLogger = Logger("NPAW-BOLINA")

object Log {

    val bolina: Logger
        get() = com.npaw.shared.extensions.Log.bolina

    val com.npaw.shared.extensions.Log.bolina: Logger
        get() = bolinaLogger

}
