// Stand-in for the obfuscated API client `z` (outside code, not served): sends requests with HttpURLConnection.
package com.google.firebase.messaging

import app.analytics.AnalyticsConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class z {
    /** The config; MultiCallbackHandler's metrics builder starts it as "". */
    @JvmField var c: Any? = null
    @JvmField var d: Any? = null
    @JvmField var e: MutableList<Any?>? = null
    @JvmField var f: Any? = null

    /** A request not yet sent; [body] is invoked with the connection's OutputStream. */
    class Request(@JvmField val url: String, @JvmField val method: String, @JvmField val body: ((Any?) -> Any?)?)

    /** The host requests go to, from the config. */
    fun l(): String = (c as AnalyticsConfig).host

    fun t(url: String, method: String, body: ((Any?) -> Any?)?): Request = Request(url, method, body)

    /** Sends [request] and returns the HTTP status; with [throwOnError] a non-2xx status throws. */
    fun g(request: Request, throwOnError: Boolean): Int {
        val connection = URL(request.url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = request.method
            val body = request.body
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { body(it) }
            }
            val status = connection.responseCode
            if (throwOnError && status !in 200..299) throw IOException("HTTP $status from ${request.url}")
            return status
        } finally {
            connection.disconnect()
        }
    }
}
