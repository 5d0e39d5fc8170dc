package app.analytics.android

import app.analytics.AnalyticsConfig
import com.google.gson.Gson

/** Session replay settings; Dart's replay config map overwrites them. */
class ReplayConfig {
    @JvmField var sampleRate: Double? = null
    @JvmField var maskAllTexts = true
    @JvmField var maskAllImages = true
}

/** Writes request bodies as JSON. */
class Serializer {
    @JvmField val json = Gson()
}

/** The Android SDK config: the shared settings plus SDK identity, session replay and JSON. */
class SdkConfig(apiKey: String, host: String) : AnalyticsConfig(apiKey, host) {
    @JvmField var sdkName = "analytics-android"
    @JvmField var sdkVersion = "1.0.0"
    @JvmField var sessionReplay = false
    @JvmField val replayConfig = ReplayConfig()
    private val serializer by lazy { Serializer() }

    fun serializer(): Serializer = serializer
}
