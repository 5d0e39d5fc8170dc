/*
 * Validates a server certificate chain for a hostname with the platform's
 * X509TrustManagerExtensions and returns the chain that check produces. Validation failures are
 * rethrown as SSLPeerUnverifiedException with the original error as the cause. Two cleaners are
 * equal only when they wrap the same trust manager instance.
 */
package net.ralmero

import app.support.CertificateCleaner
import android.net.http.X509TrustManagerExtensions
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager

internal class AndroidCertificateCleaner(
  private val trustManager: X509TrustManager,
  private val trustManagerExtensions: X509TrustManagerExtensions,
) : CertificateCleaner() {
  @Throws(SSLPeerUnverifiedException::class)
  override fun cleanChain(
    hostname: String,
    chain: List<Certificate>,
  ): List<X509Certificate> {
    try {
      // The platform checks the chain against the hostname with the auth type RSA and returns the
      // chain it verified, which replaces the one passed in.
      val cleanedChain = trustManagerExtensions.checkServerTrusted(
        (chain as List<X509Certificate>).toTypedArray(),
        "RSA",
        hostname,
      )
      return cleanedChain
    } catch (ce: CertificateException) {
      val sslPeerUnverifiedException = SSLPeerUnverifiedException(ce.message)
      sslPeerUnverifiedException.initCause(ce)
      throw sslPeerUnverifiedException
    }
  }

  override fun equals(other: Any?): Boolean {
    return other is AndroidCertificateCleaner &&
      other.trustManager === trustManager
  }

  /**
   * Uses the identity hash of the trust manager to match the identity check in equals.
   */
  override fun hashCode(): Int = System.identityHashCode(trustManager)
}
