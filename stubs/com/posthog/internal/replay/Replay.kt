// Stand-in for the analytics SDK's session replay handler and touch kinds (outside code, not served).
package com.posthog.internal.replay

interface PostHogSessionReplayHandler {
    fun onSessionIdChanged()
}

enum class RRMouseInteraction { TouchStart, TouchEnd }
