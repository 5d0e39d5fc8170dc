package jobs

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job

/** A coroutine's failed outcome; [handled] tells whether a parent has already dealt with [cause]. */
class FailureResult(@JvmField val cause: Throwable, @JvmField val handled: Boolean)

object JobStates {
    /** What completing a coroutine gives while its children are still running. */
    @JvmField
    val WAITING_FOR_CHILDREN: Any = object : Any() {
        override fun toString() = "WAITING_FOR_CHILDREN"
    }

    /** The value a completed state stands for; results are kept as they are, so that is the state itself. */
    fun unbox(state: Any?): Any? = state
}

/** A running job that camera work is tied to. */
class JobHandle(@JvmField val job: Job)

/** Where a job's outcome is delivered. */
class ResultSource(@JvmField val result: CompletableDeferred<Any?>)

/** A job queued behind others, started when its turn comes. */
class PendingJob(@JvmField val job: Job)
