package backdispatch

import android.app.Activity
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

/** An activity whose back-invoked dispatcher is handed to a [BackDispatchHook] when it is created. */
open class HostActivity : Activity()

/** Registers [callback] at the default priority with the dispatcher it is handed. */
class BackDispatchHook(private val callback: OnBackInvokedCallback) {
    fun register(dispatcher: OnBackInvokedDispatcher) {
        dispatcher.registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback)
    }
}
