package app.plugin

/** What is sent to Dart with a screenshot besides its pixels. */
class ScreenshotMeta(@JvmField val timestamp: Long, @JvmField val screenName: String?)
