package net.ralmero

import javax.net.ssl.SSLSocket

/** Configures ALPN on the TLS sockets of one provider and reads back the protocol agreed. */
internal interface SocketAdapter {
  /** Whether this adapter can be used in this process at all. */
  fun isSupported(): Boolean

  /** Whether [sslSocket] belongs to the provider this adapter serves. */
  fun isSocketSupported(sslSocket: SSLSocket): Boolean

  /** The application protocol the handshake agreed on, or null when none. */
  fun getSelectedProtocol(sslSocket: SSLSocket): String?

  /** Offers [protocolNames] through ALPN before the handshake. */
  fun configureProtocols(
    sslSocket: SSLSocket,
    hostname: String?,
    protocolNames: List<String>,
  )
}

/** Recognises the sockets of one provider and makes the adapter for them. */
internal interface SocketAdapterFactory {
  fun matches(sslSocket: SSLSocket): Boolean

  fun create(sslSocket: SSLSocket): SocketAdapter
}
