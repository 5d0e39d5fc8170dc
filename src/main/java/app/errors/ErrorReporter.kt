package app.errors

import kotlin.jvm.functions.Function1

object ErrorReporter {
    /** Answers [callback] with a failed kotlin.Result carrying [message]. */
    @JvmStatic
    fun fail(message: String, callback: Function1<Any?, Any?>) {
        callback.invoke(Result.failure<Any?>(IllegalStateException(message)))
    }
}
