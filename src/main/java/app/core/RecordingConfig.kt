package app.core

/** Which screens session replay records; an empty [screens] set matches every screen. */
class RecordingConfig(@JvmField val recordingEnabled: Boolean, @JvmField val screens: Set<String> = emptySet()) {
    fun matchesScreen(name: String): Boolean = screens.isEmpty() || name in screens
}
