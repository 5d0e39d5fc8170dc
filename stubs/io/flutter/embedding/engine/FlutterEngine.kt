// Stand-in for the Flutter engine (the host, not served): it renders nothing and only carries the
// messenger through which channels reach Dart.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
