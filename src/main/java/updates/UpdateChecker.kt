package updates

import app.result.ResultBox

object UpdateChecker {
    /** The failure carried by [value], or null when the value is not a failure. */
    fun failureOf(value: Any?): Throwable? = ResultBox.exceptionOrNull(value)
}
