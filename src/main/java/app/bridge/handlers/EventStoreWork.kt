package app.bridge.handlers

import eventstore.EventStore
import transport.WorkScheduler

/** Resets the store's dropped-event metrics after an upload (MultiCallbackHandler kind 2). */
class MetricsUploader(@JvmField val store: EventStore)

/** Hands every stored transport context to [workScheduler] again (MultiCallbackHandler kind 3). */
class PendingWorkScheduler(@JvmField val store: EventStore, @JvmField val workScheduler: WorkScheduler)
