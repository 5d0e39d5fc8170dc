package app.support

import android.view.View

object ViewUtils2 {
    @JvmStatic
    fun isAttached(view: View): Boolean = view.isAttachedToWindow
}
