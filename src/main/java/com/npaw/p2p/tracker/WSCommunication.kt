/*
 * Runs a WebSocket client whose open, text, error and close callbacks become WSEventType events
 * for onWsEvent. On API level 23 and below it skips the base SSL parameter setup and checks the
 * host name itself once the connection opens. Each close other than a normal 1000 close hands a
 * retry loop to a one-thread executor, unless a loop is already running. A normal close shuts that
 * executor down.
 */
package com.npaw.p2p.tracker

import com.npaw.p2p.extensions.Log.p2p
import com.npaw.shared.extensions.Log
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLParameters
import javax.net.ssl.SSLSocket
import org.java_websocket.WebSocket
import org.java_websocket.client.WebSocketClient
import org.java_websocket.framing.Framedata
import org.java_websocket.handshake.ServerHandshake

/**
 *  Custom WebSocket class to handle the WebSocket connection
 *
 */
internal class WSCommunication(
  host: URI,
  private val onWsEvent: (WSEventType, String) -> Unit,
  private val sdkInt: Int
) :
  WebSocketClient(host) {
  /**
   * The retry loop sets this while it runs, and onClose reads it from another thread, so it is
   * atomic.
   */
  private val isReconnecting = AtomicBoolean(false)
  private var reconnector: WsReconnector? = WsReconnector(this, isReconnecting)
  /**
   * A single thread runs retry loops one after another. Once it is shut down after a normal close,
   * a later submit throws, and onClose catches that.
   */
  private var reconnectExecutor: ExecutorService? = Executors.newSingleThreadExecutor()

  @Throws(InterruptedException::class)
  fun start() {
    // Blocks until the first handshake succeeds or fails, and may throw InterruptedException.
    connectBlocking()
  }

  override fun onOpen(handshakedata: ServerHandshake?) {
    // Up to API level 23 the SSL parameters leave the host unchecked, so it is checked here.
    val sslSocket = socket as? SSLSocket
    if (sdkInt <= 23 && sslSocket != null &&
      !HttpsURLConnection.getDefaultHostnameVerifier().verify(uri.host, sslSocket.session)) {
      onWsEvent(WSEventType.ERROR, "ws closed: the certificate is not for ${uri.host}")
      close()
      return
    }
    onWsEvent(WSEventType.CONNECTED, "new ws connection opened")
  }

  override fun onMessage(message: String) {
    onWsEvent(WSEventType.DATA, message)
  }

  override fun onMessage(message: ByteBuffer) {
    // nothing to do, not used yet
    Log.p2p.debug("websocket receiving ByteBuffer message")
  }

  override fun onError(ex: Exception?) {
    // ex may be null, and then the message reads "null".
    onWsEvent(WSEventType.ERROR, "ws closed due to an error: ${ex?.message}")
  }

  override fun onWebsocketPing(conn: WebSocket?, f: Framedata?) {
    super.onWebsocketPing(conn, f)
    Log.p2p.verbose("received ws ping")
  }

  override fun onWebsocketPong(conn: WebSocket?, f: Framedata?) {
    super.onWebsocketPong(conn, f)
    Log.p2p.verbose("received ws pong")
  }

  override fun onClose(code: Int, reason: String?, remote: Boolean) {
    onWsEvent(WSEventType.CLOSED, "ws closed with exit code $code additional info: $reason")
    // A 1000 close is intentional and ends this client, so its reconnect thread is let go; only
    // abnormal closes trigger retries, and only when no retry loop is active.
    if (code == NORMAL_CLOSURE_STATUS) {
      reconnectExecutor?.shutdown()
    } else if (!isReconnecting.get()) {
      try {
        reconnector?.let { reconnectExecutor?.submit(it) }
      } catch (e: Exception) {
        Log.p2p.error("websocket: unable to reconnect to websocket")
      }
    }
  }

  override fun onSetSSLParameters(sslParameters: SSLParameters?) {
    // The base SSL parameter setup is applied only above API level 23; onOpen checks the host
    // below that.
    if (sdkInt > 23) {
      super.onSetSSLParameters(sslParameters)
    }
  }

  private class WsReconnector(
    private val webSocketClient: WSCommunication,
    private val isReconnecting: AtomicBoolean
  ) : Runnable {
    override fun run() {
      isReconnecting.set(true)

      // With 14 tries and a 12 second wait after each failure, a loop can spend about 168 seconds
      // waiting before it gives up.
      for (i in 1..MAX_RETRIES) {
        Log.p2p.debug("Trying to reconnect websocket... Retry ($i/$MAX_RETRIES)")

        try {
          // Reconnects this same client object, and any onClose fired during a try sees the flag
          // set and submits nothing. True ends the loop and clears the flag, so a later abnormal
          // close can retry again.
          if (webSocketClient.reconnectBlocking()) {
            Log.p2p.debug("websocket successfully reconnected!")
            isReconnecting.set(false)
            return
          }
          TimeUnit.SECONDS.sleep(RETRIES_WAIT_SECS.toLong())
        } catch (e: Exception) {
          Log.p2p.error("reconnecting ws failed after 5 tries!")
        }
      }
      Log.p2p.error("ws hasn't been able to reconnect")
      isReconnecting.set(false)
    }
  }

  companion object {
    private const val RETRIES_WAIT_SECS = 12
    private const val MAX_RETRIES = 14
    private const val NORMAL_CLOSURE_STATUS: Int = 1000
  }
}
