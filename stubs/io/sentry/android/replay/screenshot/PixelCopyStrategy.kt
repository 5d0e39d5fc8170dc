// Stand-in for the crash reporter's pixel-copy screenshot strategy (outside code, not served).
package io.sentry.android.replay.screenshot

import android.view.View
import io.sentry.android.replay.viewhierarchy.ViewHierarchyNode

/** Takes screenshots of views; each capture is kept in [captured] with what masks it. */
class PixelCopyStrategy {
    @JvmField val captured = ArrayList<Pair<View, Any?>>()

    companion object {
        /** Captures [view] with the regions in [masks]. */
        @JvmStatic
        fun e(strategy: PixelCopyStrategy, view: View, masks: List<*>) {
            strategy.captured.add(view to masks)
        }

        /** Captures [view] with its hierarchy [root]. */
        @JvmStatic
        fun b(strategy: PixelCopyStrategy, view: View, root: ViewHierarchyNode) {
            strategy.captured.add(view to root)
        }
    }
}
