// Stand-in for the analytics SDK's feature-flags request body (outside code, not served).
package com.posthog.internal

class PostHogFlagsRequest(val apiKey: String, val distinctId: String, val groups: Map<String, Any?>? = null)
