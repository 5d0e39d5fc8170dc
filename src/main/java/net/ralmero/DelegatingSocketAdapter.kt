/*
 * Wraps a SocketAdapterFactory so the real adapter is built only for a socket the factory
 * recognizes, and is then kept for reuse.
 */
package net.ralmero

import javax.net.ssl.SSLSocket

/** A socket adapter that lazily creates its delegate from the factory once the factory matches a socket. */
internal class DelegatingSocketAdapter(
  private val socketAdapterFactory: SocketAdapterFactory,
) : SocketAdapter {
  /**
   * Set once and never reset; after the first match it serves every later socket, including ones
   * the factory would not match.
   */
  private var delegate: SocketAdapter? = null

  override fun isSocketSupported(sslSocket: SSLSocket): Boolean = socketAdapterFactory.matches(sslSocket)

  override fun getSelectedProtocol(sslSocket: SSLSocket): String? {
    val socketAdapter = selectDelegate(sslSocket)

    return socketAdapter?.getSelectedProtocol(sslSocket)
  }

  override fun configureProtocols(
    sslSocket: SSLSocket,
    hostname: String?,
    protocolNames: List<String>,
  ) {
    val socketAdapter = selectDelegate(sslSocket)
    socketAdapter?.configureProtocols(sslSocket, hostname, protocolNames)
  }

  /**
   * Synchronized so that concurrent first calls create at most one delegate. Until the factory
   * matches, this returns null and calls on the adapter do nothing.
   */
  @Synchronized
  private fun selectDelegate(sslSocket: SSLSocket): SocketAdapter? {
    if (delegate == null && socketAdapterFactory.matches(sslSocket)) {
      delegate = socketAdapterFactory.create(sslSocket)
    }

    return delegate
  }

  /**
   * Always true, because the factory decides support for each socket.
   */
  override fun isSupported(): Boolean = true
}
