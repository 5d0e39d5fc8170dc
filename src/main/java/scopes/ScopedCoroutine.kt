package scopes

import jobs.FailureResult
import jobs.JobStates
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Job

/**
 * A coroutine that completes once. Its result (a value or a [FailureResult]) waits for the children
 * of the context's job while any is still active.
 */
open class ScopedCoroutine<T>(override val context: CoroutineContext) : kotlin.coroutines.Continuation<T> {
    private var completed = false

    /** The value or FailureResult it completed with, null before. */
    var state: Any? = null
        private set

    @Synchronized
    fun completeOnce(proposed: Any?): Any? {
        check(!completed) { "Coroutine $this is already complete" }
        completed = true
        state = proposed
        return if (context[Job]?.children?.any { it.isActive } == true) JobStates.WAITING_FOR_CHILDREN else proposed
    }

    override fun resumeWith(result: Result<T>) {
        completeOnce(result.getOrElse { FailureResult(it, false) })
    }
}
