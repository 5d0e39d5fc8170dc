// Stand-ins for the crash reporter's scope, options, span context and replay recording (outside code, not served).
package io.sentry

/** A scope whose state observers persist. */
interface IScope

/** The trace context of a span. */
class SpanContext

/** One recorded replay segment. */
class ReplayRecording

/** Options shared by the crash reporter's parts; [logger] receives failures. */
class SentryOptions(@JvmField val logger: (String, Throwable) -> Unit)
