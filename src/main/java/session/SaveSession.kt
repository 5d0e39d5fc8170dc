package session

/** Takes a value and the session it belongs to. */
fun interface SaveSession {
    fun accept(first: Any?, second: Any?)
}
