package futures

import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Future

object FutureResults {
    /** Waits for [future] through interrupts, restoring the interrupt flag afterwards. */
    @Throws(ExecutionException::class)
    fun <T> getUninterruptibly(future: Future<T>): T {
        var interrupted = false
        try {
            while (true) {
                try {
                    return future.get()
                } catch (e: InterruptedException) {
                    interrupted = true
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
    }
}

/** Runs each listener on the thread that completes the future. */
enum class ListenerExecutor : Executor {
    INSTANCE;

    override fun execute(command: Runnable) = command.run()
}

/** The result slot of one pending call; the first result set is kept. */
class ListenerKey {
    @Volatile
    private var done = false

    @Volatile
    private var value: Any? = null

    val result: Any?
        get() = value

    @Synchronized
    fun setResult(result: Any?) {
        if (done) return
        value = result
        done = true
    }
}
