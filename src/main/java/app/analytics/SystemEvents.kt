package app.analytics

/** Events the SDK sends on its own, which never trigger a feature-flag reload. */
object SystemEvents {
    @JvmField val names: Set<String> = setOf("\$feature_flag_called", "\$snapshot")
}
