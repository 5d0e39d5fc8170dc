package sdk

import android.os.Build
import app.analytics.android.SdkConfig

/** Computes a value from [config]; kind 1, the only one used, gives the logs' resource attributes. */
class SdkConfigProvider(@JvmField val config: SdkConfig, @JvmField val kind: Int) : () -> Any? {
    override fun invoke(): Any? = mapOf(
        "service.name" to config.sdkName,
        "os.name" to "Android",
        "os.version" to Build.VERSION.RELEASE,
        "device.manufacturer" to Build.MANUFACTURER,
        "device.model" to Build.MODEL,
    )
}
