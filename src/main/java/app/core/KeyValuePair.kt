package app.core

class KeyValuePair(@JvmField val key: Any?, @JvmField val value: Any?)
