package com.npaw.p2p.tracker

/**
 *  @property CONNECTED Websocket successfully connected.
 *  @property DATA Websocket has received a message.
 *  @property ERROR Websocket error, check the message.
 *  @property CLOSED Websocket closed.
 */
internal enum class WSEventType {
  CONNECTED,
  DATA,
  ERROR,
  CLOSED,
  /**
   * Not produced by this client's callbacks; listeners should still handle it for a complete when.
   */
  WARNING
}
