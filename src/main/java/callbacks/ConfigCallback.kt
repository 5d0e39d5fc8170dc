package callbacks

import app.analytics.android.SdkConfig

/** A store's config callback: the config and the store's selector. */
class ConfigCallback(@JvmField val config: SdkConfig, @JvmField val kind: Int)
