package network

import app.analytics.android.SdkConfig
import com.google.firebase.messaging.z
import java.io.BufferedWriter
import java.io.OutputStream
import java.io.OutputStreamWriter

/**
 * A request body: invoked with the request's OutputStream, it writes [payload] as JSON with the
 * client's serializer. [kind] 4 (JSON) is the only one used; [url] is where it is sent.
 */
class RequestBody(@JvmField val kind: Int, @JvmField val client: z, @JvmField val payload: Any?, @JvmField val url: String) :
    (Any?) -> Any? {
    override fun invoke(stream: Any?): Any? {
        val writer = BufferedWriter(OutputStreamWriter(stream as OutputStream, Charsets.UTF_8), 8192)
        (client.c as SdkConfig).serializer().json.toJson(payload, writer)
        writer.flush()
        return Unit
    }
}
