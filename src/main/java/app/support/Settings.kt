package app.support

/** The key a builder's settings snapshot is stored under. */
class SettingKey

/** The settings of one layout type. */
class SettingsHolder(@JvmField val type: Int)
