package platform

import alpn.AlpnSupport
import java.security.Security

/** Facts about the running platform; the ALPN helpers are used inside `with(Platform)`. */
object Platform {
  /** The names that can go into ALPN: each 1 to 255 bytes, each once, in the given order. */
  fun AlpnSupport.alpnProtocolNames(protocols: List<String>): List<String> =
    protocols.filter { it.toByteArray(Charsets.US_ASCII).size in 1..255 }.distinct()

  /** True on an Android runtime (not on a desktop JVM, Robolectric included). */
  fun AlpnSupport.isAndroid(): Boolean = System.getProperty("java.vm.name") == "Dalvik"
}

/** True when the first installed security provider is [name]. */
private fun isPreferred(name: String): Boolean = Security.getProviders().firstOrNull()?.name == name

object BouncyCastleSupport {
  val isBouncyCastlePreferred: Boolean
    get() = isPreferred("BCJSSE")
}

object ConscryptSupport {
  val isConscryptPreferred: Boolean
    get() = isPreferred("Conscrypt")
}
