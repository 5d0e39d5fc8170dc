package replayview

import android.view.View
import android.view.ViewTreeObserver
import app.analytics.DateProvider
import replay.LayoutCallback
import replay.WindowCallback

/** Set by a layout pass, cleared once the next draw has handled it. */
class FlagHolder {
    @JvmField @Volatile var layoutChanged = false
}

/** On each draw of an attached [decorView] during a session: records the frame, then handles a layout change. */
class DrawListener(
    @JvmField val decorView: View,
    @JvmField val sessionIdProvider: () -> String?,
    @JvmField val dateProvider: DateProvider?,
    @JvmField val layoutCallback: LayoutCallback,
    @JvmField val windowCallback: WindowCallback,
) : ViewTreeObserver.OnDrawListener {
    override fun onDraw() {
        if (!decorView.isAttachedToWindow) return
        val sessionId = sessionIdProvider() ?: return
        windowCallback.invoke(sessionId, dateProvider?.currentTimeMillis() ?: System.currentTimeMillis())
        layoutCallback.invoke()
    }
}
