package app.lifecycle

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import backdispatch.BackDispatchHook
import backdispatch.HostActivity

/**
 * Depending on [kind], either unregisters [arg] from [target] once the lifecycle is destroyed, or hands the
 * activity's back-invoked dispatcher to [target] once it is created.
 */
class LifecycleCallbackObserver(
    val kind: Int,
    val target: Any,
    val arg: Any,
) : LifecycleEventObserver {

    /**
     * A kind of 0 selects the unregister branch and any other value selects the dispatcher branch,
     * so target and arg must have the matching types or the casts throw.
     */
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (kind) {
            0 -> {
                val registry = target as BackCallbackRegistry
                val callback = arg as BackCallback
                // The callback is removed only when the owner is destroyed, so it stays registered
                // for the owner's whole lifetime.
                if (event == Lifecycle.Event.ON_DESTROY) {
                    registry.unregister(callback)
                }
            }

            else -> {
                val hook = target as BackDispatchHook
                val activity: Activity = arg as HostActivity
                // The dispatcher is handed over once, on creation.
                if (event == Lifecycle.Event.ON_CREATE) {
                    hook.register(activity.onBackInvokedDispatcher)
                }
            }
        }
    }
}
