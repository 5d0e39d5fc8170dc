/*
 * Socket adapter for Conscrypt sockets that turns on session tickets and sets the ALPN protocols
 * through Conscrypt's static helpers. It is used only when ConscryptSupport reports Conscrypt as
 * preferred. Sockets from other providers get null and no configuration.
 */
package net.ralmero

import alpn.AlpnSupport
import javax.net.ssl.SSLSocket
import org.conscrypt.Conscrypt
import platform.ConscryptSupport
import platform.Platform

internal class ConscryptSocketAdapter : SocketAdapter {
  override fun isSocketSupported(sslSocket: SSLSocket): Boolean = Conscrypt.isConscrypt(sslSocket)

  override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
    if (isSocketSupported(sslSocket)) {
      // Returns whatever Conscrypt reports, without mapping an empty value to null.
      return Conscrypt.getApplicationProtocol(sslSocket)
    }

    return null
  }

  override fun configureProtocols(
    sslSocket: SSLSocket,
    hostname: String?,
    protocolNames: List<String>,
  ) {
    if (isSocketSupported(sslSocket)) {
      // Session tickets are switched on before the ALPN list is set.
      Conscrypt.setUseSessionTickets(sslSocket, true)

      with(Platform) {
        Conscrypt.setApplicationProtocols(sslSocket,
          AlpnSupport.alpnProtocolNames(protocolNames).toTypedArray(),
        )
      }
    }
  }

  override fun isSupported(): Boolean = ConscryptSupport.isConscryptPreferred

  companion object
}
