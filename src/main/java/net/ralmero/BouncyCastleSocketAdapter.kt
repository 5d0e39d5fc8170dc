/*
 * Socket adapter for Bouncy Castle JSSE sockets that sets the offered ALPN protocols and reads the
 * negotiated one through the BCSSLSocket API. It is enabled only when BouncyCastleSupport reports
 * Bouncy Castle as preferred.
 */
package net.ralmero

import alpn.AlpnSupport
import javax.net.ssl.SSLSocket
import org.bouncycastle.jsse.BCSSLSocket
import platform.BouncyCastleSupport
import platform.Platform

internal class BouncyCastleSocketAdapter : SocketAdapter {
  override fun isSocketSupported(sslSocket: SSLSocket): Boolean {
    return sslSocket is BCSSLSocket
  }

  override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
    // Casts without checking, so callers must first confirm isSocketSupported; any other socket
    // type throws ClassCastException.
    val bcSocket: BCSSLSocket = sslSocket as BCSSLSocket
    val protocol = bcSocket.applicationProtocol
    // An empty protocol means nothing was negotiated and is reported as null.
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
    // Other socket types are left unchanged.
    if (isSocketSupported(sslSocket)) {
      val bcSocket: BCSSLSocket = sslSocket as BCSSLSocket
      // The parameters are read, given the ALPN list and then set back on the socket in one step.
      val bcParams = bcSocket.parameters
      with(Platform) {
        bcParams.applicationProtocols = AlpnSupport.alpnProtocolNames(protocolNames).toTypedArray()
      }
      bcSocket.parameters = bcParams
    }
  }

  override fun isSupported(): Boolean =
    BouncyCastleSupport.isBouncyCastlePreferred

  companion object
}
