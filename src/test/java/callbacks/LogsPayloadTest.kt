/*
 * Checks two write paths: the log store built by StoreFactory posting an OpenTelemetry-shaped logs
 * payload to a local HTTP server, and CallbackDispatcher writing JSON bodies straight to a stream.
 * The first test starts a loopback server that records each request as target and body. It builds
 * all three stores against that server's address, invokes the log store's sender directly with two
 * records, then parses what arrived. The attributes helper flattens the key/typed-value attribute
 * lists so whole maps can be compared at once. The second test needs no server and captures output
 * in an in-memory stream that records whether it was closed.
 */
package callbacks

import app.analytics.android.SdkConfig
import app.support.StoreFactory
import com.google.firebase.messaging.z
import com.posthog.internal.PostHogFlagsRequest
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import logs.LogRecord
import logs.LogSeverity
import options.StoreOption
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The logs payload posted by StoreFactory's log store, and the JSON bodies written to a stream. */
@RunWith(RobolectricTestRunner::class)
class LogsPayloadTest {
    /**
     * Turns a list of {key, value} objects into a map; each value object holds one typed field, so
     * the first key's value is taken whatever its name, e.g.
     * {"key":"sessionId","value":{"stringValue":"own"}} gives "sessionId" to "own".
     */
    private fun attributes(list: JSONArray) = (0 until list.length()).associate { i ->
        val entry = list.getJSONObject(i)
        val value = entry.getJSONObject("value")
        entry.getString("key") to value.get(value.keys().next())
    }

    @Test
    fun storesAreBuiltAndTheLogStorePostsTheLogsPayload() {
        val received = CopyOnWriteArrayList<String>()
        // Port 0 lets the system pick a free port, read back later from server.address; backlog 0
        // takes the default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            received.add(exchange.requestURI.toString() + " " + exchange.requestBody.readBytes().toString(Charsets.UTF_8))
            // Length -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
        try {
            val config = SdkConfig("key-1", "http://127.0.0.1:" + server.address.port)
            val client = z().apply { c = config }
            val events = StoreFactory.createEventStore(config, client, "main")
            val logs = StoreFactory.createLogStore(config, client, "main")
            val snapshots = StoreFactory.createSnapshotStore(config, client, "main")
            assertEquals(listOf("events", "logs", "snapshots"), listOf(events.name, logs.name, snapshots.name))
            // Pins the sizing each store is built with; the snapshot store wraps its value in a
            // StoreOption.
            assertEquals(listOf(4096, 6144, 21), listOf(events.sizing, logs.sizing, (snapshots.sizing as StoreOption).value))

            val records = listOf(
                LogRecord(
                    LogSeverity.WARN, "low battery", 5L, distinctId = "u1", sessionId = "s1", traceId = "t1", flags = 1.9,
                    attributes = mapOf("sessionId" to "own", "note" to null, "n" to 2),
                ),
                LogRecord(LogSeverity.INFO, "plain", 6L),
            )
            (logs.sender as CallbackDispatcher).invoke(records)
            // single() also asserts that both records went out in exactly one request.
            val (target, body) = received.single().split(" ", limit = 2)
            // The API key travels as a token query parameter on the logs path.
            assertEquals("/i/v1/logs?token=key-1", target)

            val resourceLogs = JSONObject(body).getJSONArray("resourceLogs").getJSONObject(0)
            val resource = attributes(resourceLogs.getJSONObject("resource").getJSONArray("attributes"))
            assertEquals(listOf(config.sdkName, config.sdkVersion), listOf(resource["telemetry.sdk.name"], resource["telemetry.sdk.version"]))
            val scopeLogs = resourceLogs.getJSONArray("scopeLogs").getJSONObject(0)
            assertEquals(config.sdkName, scopeLogs.getJSONObject("scope").getString("name"))
            val (first, second) = scopeLogs.getJSONArray("logRecords").let { listOf(it.getJSONObject(0), it.getJSONObject(1)) }
            // The distinct id is added as posthogDistinctId, the null-valued note is dropped, and
            // the record's own sessionId attribute "own" is kept rather than replaced by the
            // record's sessionId "s1".
            assertEquals(mapOf("posthogDistinctId" to "u1", "sessionId" to "own", "n" to 2), attributes(first.getJSONArray("attributes")))
            // 13 is OpenTelemetry's severity number for WARN; flags 1.9 comes out as the integer
            // 1.
            assertEquals(listOf(13, "WARN", "low battery", "t1", 1), listOf(
                first.get("severityNumber"), first.get("severityText"), first.getJSONObject("body").get("stringValue"),
                first.get("traceId"), first.get("flags"),
            ))
            // A record without attributes, flags or trace id leaves those keys out rather than
            // writing empty values.
            assertFalse(second.has("attributes") || second.has("flags") || second.has("traceId"))
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            server.stop(0)
        }
    }

    @Test
    fun eventBatchAndFlagsRequestAreWrittenAsJsonWithoutClosingTheStream() {
        val client = z().apply { c = SdkConfig("key-1", "http://127.0.0.1") }
        val out = object : ByteArrayOutputStream() {
            var closed = false
            override fun close() { closed = true }
        }
        CallbackDispatcher(13, client, listOf(mapOf("event" to "open", "n" to 1))).invoke(out)
        // A list of maps is written as a JSON array, keys in the order the map holds them.
        assertEquals("""[{"event":"open","n":1}]""", out.toString("UTF-8"))
        out.reset()
        CallbackDispatcher(14, client, PostHogFlagsRequest("key-1", "u1")).invoke(out)
        assertEquals("""{"apiKey":"key-1","distinctId":"u1"}""", out.toString("UTF-8"))
        // close only records the call, so this proves neither write closed the stream, which stays
        // the caller's to close.
        assertFalse(out.closed)
    }
}
