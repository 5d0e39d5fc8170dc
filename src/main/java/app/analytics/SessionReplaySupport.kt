package app.analytics

import java.util.UUID

object SessionReplaySupport {
    /** Starts a new session on [config], before the replay handler hears of it. */
    @JvmStatic
    fun refresh(config: AnalyticsConfig) {
        config.sessionId = UUID.randomUUID().toString()
    }
}
