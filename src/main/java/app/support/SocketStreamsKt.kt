package app.support

import java.io.IOException
import java.net.Socket
import streams.SocketTimeout
import streams.TimedSink
import streams.TimedSource

// The inner source reads the socket's stream; the outer one applies the socket timeout to it
@Throws(IOException::class)
internal fun Socket.openSource(): TimedSource {
    // Both layers of the stream share this single timeout.
    val timeout = SocketTimeout(this)
    val source = TimedSource(1, getInputStream(), timeout)
    return TimedSource(0, timeout, source)
}

// The inner sink writes the socket's stream; the outer one applies the socket timeout to it
@Throws(IOException::class)
internal fun Socket.openSink(): TimedSink {
    val timeout = SocketTimeout(this)
    val sink = TimedSink(getOutputStream(), timeout)
    return TimedSink(timeout, sink)
}

/**
 * True only for an AssertionError that has a cause and whose message contains "getsockname
 * failed".
 */
internal fun AssertionError.isGetsockNameError(): Boolean =
    cause != null && message?.contains("getsockname failed") == true
