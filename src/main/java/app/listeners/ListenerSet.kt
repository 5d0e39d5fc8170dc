package app.listeners

import android.view.ViewTreeObserver
import replayview.FlagHolder

/** The listeners session replay put on one decor view, kept to remove them later. */
class ListenerSet(
    @JvmField val drawListener: ViewTreeObserver.OnDrawListener,
    @JvmField val layoutListener: ViewTreeObserver.OnGlobalLayoutListener?,
    @JvmField val flagHolder: FlagHolder,
)
