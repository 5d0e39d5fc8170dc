package app.support

import app.core.Failure

object ExceptionMapper {
    /** Wraps [error] so it can travel as a result value; ResultBox.exceptionOrNull unwraps it. */
    fun wrap(error: Throwable): Failure = Failure(error)
}
