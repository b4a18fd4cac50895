/*
 * Creates one logger tagged NPAW-P2P and exposes it as p2p on both Log objects.
 */
package com.npaw.p2p.extensions

import com.npaw.shared.extensions.Logger
import com.npaw.shared.extensions.Log as SharedLog

private val p2pLogger: Logger =
  Logger("NPAW-P2P")

object Log {
  val p2p: Logger
    get() = SharedLog.p2p

  val SharedLog.p2p: Logger
    get() = p2pLogger
}
