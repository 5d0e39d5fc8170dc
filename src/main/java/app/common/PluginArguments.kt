package app.common

/** The arguments a plugin call was made with. */
class PluginArguments(@JvmField val values: Map<String, Any?>)
