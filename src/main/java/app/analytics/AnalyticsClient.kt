package app.analytics

import com.posthog.internal.replay.PostHogSessionReplayHandler

/** The analytics client's state: the feature-flag reload throttle and the replay handler. */
class AnalyticsClient(@JvmField val config: AnalyticsConfig?) {
    /** Guards [reloadPending] and [lastReloadTime]. */
    @JvmField val lock = Any()
    @JvmField var reloadPending = false
    @JvmField var lastReloadTime: Long? = null
    @JvmField var replayHandler: PostHogSessionReplayHandler? = null
}
