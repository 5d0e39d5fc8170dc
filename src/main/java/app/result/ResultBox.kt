package app.result

import app.core.Failure

object ResultBox {
    /** The wrapped exception when [value] is a Failure, else null. */
    fun exceptionOrNull(value: Any?): Throwable? = (value as? Failure)?.exception
}
