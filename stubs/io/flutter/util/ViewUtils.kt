// Stand-in for the Flutter embedding's ViewUtils (the host, not served).
package io.flutter.util

import android.view.View

object ViewUtils {
    fun interface ViewVisitor {
        fun run(view: View): Boolean
    }

    /** Whether [view] is an instance of one of [types]. */
    @JvmStatic fun b(types: Array<Class<*>>, view: View): Boolean = types.any { it.isInstance(view) }
}
