package sockets

import android.net.ssl.SSLSockets
import javax.net.ssl.SSLSocket

object SocketConfigurator {
  /** Turns session tickets on; throws IllegalArgumentException for a socket the platform does not own. */
  fun prepare(sslSocket: SSLSocket) {
    SSLSockets.setUseSessionTickets(sslSocket, true)
  }
}
