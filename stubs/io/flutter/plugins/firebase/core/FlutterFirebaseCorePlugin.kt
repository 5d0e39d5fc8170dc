// Stand-in for the Flutter messaging core plugin (outside code, not served).
package io.flutter.plugins.firebase.core

import app.async.TaskCompleter
import app.common.PluginArguments

class FlutterFirebaseCorePlugin {
    companion object {
        /** Answers a plugin call: [completer] completes with the call's argument values. */
        @JvmStatic
        fun f(arguments: PluginArguments, completer: TaskCompleter, plugin: FlutterFirebaseCorePlugin) {
            completer.setResult(arguments.values)
        }
    }
}
