package app.async

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import tasks.Task

/** Completes a [Task] once; [await] waits for it. */
class TaskCompleter {
    private val done = CountDownLatch(1)

    @Volatile private var task: Task? = null

    /** Sets the result; throws when the task is already complete. */
    fun setResult(value: Any?) {
        check(trySetResult(value)) { "Task is already complete" }
    }

    /** Sets the result unless the task is already complete; tells whether it did. */
    fun trySetResult(value: Any?): Boolean = complete(Task(value, null))

    /** The completed task, or null when none came within [timeoutMs]. */
    fun await(timeoutMs: Long): Task? {
        done.await(timeoutMs, TimeUnit.MILLISECONDS)
        return task
    }

    private fun complete(outcome: Task): Boolean = synchronized(this) {
        if (task != null) return false
        task = outcome
        done.countDown()
        true
    }
}
