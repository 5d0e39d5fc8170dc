package listeners

import futures.ListenerKey

/** The calls still waiting for a result; guard [listeners] with itself. */
class ListenerRegistry {
    @JvmField
    val listeners: MutableSet<ListenerKey> = HashSet()
}
