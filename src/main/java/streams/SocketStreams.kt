/*
 * Puts a time limit on blocking socket reads and writes by closing the socket from a watchdog
 * thread. SocketTimeout.guard runs one call, schedules a close for when soTimeout elapses, and
 * cancels that close once the call ends. TimedSource and TimedSink either pass calls straight to a
 * raw stream, or wrap another TimedSource or TimedSink and run each call through guard. close is
 * never timed.
 */
package streams

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Applies the socket's own timeout (soTimeout, 0 = none) to a read or a write: if the call is still
 * running when it expires, the socket is closed and the call fails with SocketTimeoutException.
 */
class SocketTimeout(private val socket: Socket) {
    fun <T> guard(block: () -> T): T {
        // soTimeout is read on every call, so a changed timeout applies to the next read or write.
        val limit = socket.soTimeout
        // Zero or a negative value means no limit, and no watchdog is scheduled.
        if (limit <= 0) return block()
        val fired = AtomicBoolean()
        val watchdog = WATCHDOG.schedule({
            fired.set(true)
            socket.close()
        }, limit.toLong(), TimeUnit.MILLISECONDS)
        try {
            return block()
        } catch (e: IOException) {
            // The close usually makes the blocked call fail with a plain IOException. When the
            // watchdog has fired, that failure is reported as SocketTimeoutException with the
            // original as its cause. Other exceptions are rethrown unchanged.
            if (fired.get() && e !is SocketTimeoutException) throw SocketTimeoutException("timeout").apply { initCause(e) }
            throw e
        } finally {
            // cancel(false) does not interrupt a close that is already running, and a socket
            // already closed stays closed.
            watchdog.cancel(false)
        }
    }

    private companion object {
        /**
         * A single daemon thread is shared by every SocketTimeout. It does not keep the JVM alive,
         * and its watchdog tasks run one at a time.
         */
        val WATCHDOG = Executors.newSingleThreadScheduledExecutor { Thread(it, "socket-timeout").apply { isDaemon = true } }
    }
}

/** Kind 1 reads [input]; kind 0 reads [source] under [timeout]. */
class TimedSource private constructor(
    private val kind: Int,
    private val input: InputStream?,
    private val timeout: SocketTimeout,
    private val source: TimedSource?,
) : InputStream() {
    constructor(kind: Int, input: InputStream, timeout: SocketTimeout) : this(kind, input, timeout, null)
    constructor(kind: Int, timeout: SocketTimeout, source: TimedSource) : this(kind, null, timeout, source)

    /**
     * Only kind 0 is timed; every other kind, not just 1, reads input directly.
     */
    override fun read(): Int = when (kind) {
        0 -> timeout.guard { source!!.read() }
        else -> input!!.read()
    }

    override fun read(b: ByteArray, off: Int, len: Int): Int = when (kind) {
        0 -> timeout.guard { source!!.read(b, off, len) }
        else -> input!!.read(b, off, len)
    }

    /**
     * Closing is not guarded, so it can block past the timeout.
     */
    override fun close(): Unit = when (kind) {
        0 -> source!!.close()
        else -> input!!.close()
    }
}

/** Writes [output] directly, or writes [sink] under [timeout]. */
class TimedSink private constructor(
    private val output: OutputStream?,
    private val timeout: SocketTimeout,
    private val sink: TimedSink?,
) : OutputStream() {
    constructor(output: OutputStream, timeout: SocketTimeout) : this(output, timeout, null)
    constructor(timeout: SocketTimeout, sink: TimedSink) : this(null, timeout, sink)

    /**
     * Whether sink is non-null decides between a timed delegated write and a direct write, the
     * same way in each method.
     */
    override fun write(b: Int): Unit = if (sink != null) timeout.guard { sink.write(b) } else output!!.write(b)

    override fun write(b: ByteArray, off: Int, len: Int): Unit =
        if (sink != null) timeout.guard { sink.write(b, off, len) } else output!!.write(b, off, len)

    override fun flush(): Unit = if (sink != null) timeout.guard { sink.flush() } else output!!.flush()

    override fun close(): Unit = if (sink != null) sink.close() else output!!.close()
}
