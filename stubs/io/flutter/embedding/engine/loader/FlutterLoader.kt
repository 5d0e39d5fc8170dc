// Stand-in for the Flutter embedding's FlutterLoader (the host, not served).
package io.flutter.embedding.engine.loader

import android.os.Handler

/** Loads the Flutter runtime; here loading is done once it has been started. */
class FlutterLoader {
    @Volatile private var started = false

    fun startInitialization() {
        started = true
    }

    /** Posts [callback] on [handler] once loading is complete. */
    fun ensureInitializationCompleteAsync(handler: Handler, callback: Runnable) {
        check(started) { "startInitialization() was not called" }
        handler.post(callback)
    }
}
