package store

import app.analytics.android.SdkConfig
import callbacks.ConfigCallback
import com.google.firebase.messaging.z

/** A store's view of the config, by selector: 0 snapshots, 1 events, 2 logs. */
class ConfigAccessor(@JvmField val config: SdkConfig, @JvmField val kind: Int)

/** A store's view of the API client, by selector: 0 snapshots, 1 events. */
class ExecutorAccessor(@JvmField val client: z, @JvmField val kind: Int)

object EventStoreSpec
object LogStoreSpec
object SnapshotStoreSpec

/**
 * One persisted queue ("events", "logs" or "snapshots") and the parts that configure it, as given:
 * [hooks] holds the six hook values in order, [sender] the client accessor or the log sender,
 * [sizing] an Int size or a StoreOption.
 */
class Store(
    @JvmField val name: String,
    @JvmField val sessionSubtype: String,
    hook1: Any?, hook2: Any?, hook3: Any?, hook4: Any?,
    @JvmField val config: ConfigAccessor,
    @JvmField val configCallback: ConfigCallback,
    hook5: Any?,
    @JvmField val sender: Any,
    @JvmField val spec: Any,
    hook6: Any?,
    @JvmField val sizing: Any,
) {
    @JvmField val hooks: List<Any?> = listOf(hook1, hook2, hook3, hook4, hook5, hook6)
}
