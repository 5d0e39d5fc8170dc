package alpn

/** Marker for the ALPN helpers [platform.Platform] provides as extensions. */
object AlpnSupport
