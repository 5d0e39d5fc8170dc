// Stand-in for the Flutter messaging plugin's background executor (outside code, not served).
package io.flutter.plugins.firebase.messaging

import android.os.Handler
import android.os.Looper
import androidx.camera.camera2.impl.j_2
import io.flutter.embedding.engine.loader.FlutterLoader

/** Starts the background isolate for messages that arrive while the app is not running. */
class FlutterFirebaseMessagingBackgroundExecutor {
    /** The callback handle the background isolate was started with; 0 until it starts. */
    @Volatile @JvmField var callbackHandle: Long = 0L

    companion object {
        /** Starts the loader, then continues on the main thread (j_2 kind 2, which calls [a]). */
        @JvmStatic
        fun b(executor: FlutterFirebaseMessagingBackgroundExecutor, loader: FlutterLoader, callbackHandle: Long) {
            loader.startInitialization()
            val handler = Handler(Looper.getMainLooper())
            handler.post(j_2(executor, loader, handler, callbackHandle))
        }

        /** Once the loader is ready, the isolate starts with [callbackHandle]. */
        @JvmStatic
        fun a(executor: FlutterFirebaseMessagingBackgroundExecutor, loader: FlutterLoader, handler: Handler, callbackHandle: Long) {
            loader.ensureInitializationCompleteAsync(handler) { executor.callbackHandle = callbackHandle }
        }
    }
}
