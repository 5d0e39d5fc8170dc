package app.support

import java.security.cert.Certificate
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException

/** Turns the chain a server sent into the verified chain from the server certificate to a trusted root. */
abstract class CertificateCleaner {
  @Throws(SSLPeerUnverifiedException::class)
  abstract fun cleanChain(
    hostname: String,
    chain: List<Certificate>,
  ): List<X509Certificate>
}
