// Stand-in for the crash reporter's persisting scope observer (outside code, not served).
package io.sentry.cache

import io.sentry.IScope
import io.sentry.SpanContext

/** Persists scope state; here each scope's trace is kept in [traces]. */
class PersistingScopeObserver {
    @JvmField val traces = LinkedHashMap<IScope, SpanContext>()

    companion object {
        /** Persists [spanContext] as [scope]'s trace. */
        @JvmStatic
        fun b(observer: PersistingScopeObserver, spanContext: SpanContext, scope: IScope) {
            observer.traces[scope] = spanContext
        }
    }
}
