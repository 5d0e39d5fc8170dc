/*
 * Socket adapter built on Android's own SSLSockets and SSLParameters APIs, available from API 29.
 * It reads the negotiated ALPN protocol from the socket and sets the offered list by replacing the
 * socket's SSLParameters.
 */
package net.ralmero

import alpn.AlpnSupport
import android.net.ssl.SSLSockets
import android.os.Build
import java.io.IOException
import javax.net.ssl.SSLSocket
import platform.Platform
import sockets.SocketConfigurator

internal class PlatformSocketAdapter : SocketAdapter {
  override fun isSocketSupported(sslSocket: SSLSocket): Boolean {
    return SSLSockets.isSupportedSocket(sslSocket)
  }

  override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
    val protocol = sslSocket.getApplicationProtocol()
    // An empty protocol means none was negotiated and becomes null.
    if (protocol == null || protocol == "") {
      return null
    } else {
      return protocol
    }
  }

  override fun configureProtocols(
    sslSocket: SSLSocket,
    hostname: String?,
    protocolNames: List<String>,
  ) {
    try {
      SocketConfigurator.prepare(sslSocket)

      val sslParams = sslSocket.getSSLParameters()

      with(Platform) {
        sslParams.applicationProtocols = AlpnSupport.alpnProtocolNames(protocolNames).toTypedArray()
      }

      sslSocket.setSSLParameters(sslParams)
    } catch (iae: IllegalArgumentException) {
      // An IllegalArgumentException from the platform is rethrown as IOException, so callers
      // handle it like a connection failure.
      throw IOException("Android internal error", iae)
    }
  }

  /**
   * Requires Android and API 29, the level that added android.net.ssl.SSLSockets.
   */
  override fun isSupported(): Boolean =
    with(Platform) { AlpnSupport.isAndroid() } && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
}
