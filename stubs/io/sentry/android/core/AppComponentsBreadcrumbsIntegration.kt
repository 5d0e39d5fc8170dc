// Stand-in for the crash reporter's app-components breadcrumb integration (outside code, not served).
package io.sentry.android.core

import android.content.res.Configuration

/** Records a breadcrumb for each configuration change: its time and the new orientation. */
class AppComponentsBreadcrumbsIntegration {
    @JvmField val breadcrumbs = ArrayList<Pair<Long, Int>>()

    companion object {
        @JvmStatic
        fun a(integration: AppComponentsBreadcrumbsIntegration, timestampMs: Long, configuration: Configuration) {
            integration.breadcrumbs.add(timestampMs to configuration.orientation)
        }
    }
}
