package app.support

/** Holds the one listener told about every update state change (set while Dart listens). */
object UpdateCallbacks {
    @JvmField @Volatile var listener: ((Map<String, Any?>) -> Unit)? = null
}
