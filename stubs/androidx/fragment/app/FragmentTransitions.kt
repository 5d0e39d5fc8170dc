// Stand-in for the fragment library's transition internals (outside code, not served).
package androidx.fragment.app

import android.app.SharedElementCallback

/** A fragment taking part in a transition ([c]). */
class D0_2(@JvmField val c: Fragment) {
    open class Fragment(private val enterTransitionCallback: SharedElementCallback?) {
        open fun getEnterTransitionCallback(): SharedElementCallback? = enterTransitionCallback
    }
}

/** A transition effect; [c] is its operation, whose controller ([Operation.a]) is told when the effect ends. */
class e_2(@JvmField val c: Operation) {
    class Operation(@JvmField val a: Controller)

    class Controller(private val onEffectDone: (e_2) -> Unit) {
        fun c(effect: e_2) = onEffectDone(effect)
    }
}

/** Transition info; [o] tells whether it is a pop. */
class m_2(@JvmField val o: Boolean)

/** Holds the shared transition implementation ([a]). */
class r0 {
    companion object {
        @JvmField
        val a = r0()
    }
}
