package tasks

/** The outcome of asynchronous work: a result, or the exception it failed with. */
class Task(private val result: Any?, private val exception: Exception?) {
    fun isSuccessful(): Boolean = exception == null

    fun getException(): Exception? = exception

    fun getResult(): Any? = result
}

fun interface SuccessListener {
    fun onSuccess(value: Any?)
}

/** Turns a finished task into the next result (often another task). */
fun interface Continuation {
    fun then(task: Task): Any?
}

fun interface CompleteListener {
    fun onComplete(task: Task)
}
