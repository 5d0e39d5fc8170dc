package snapshots

/** A name with the settings it had when the snapshot was taken. */
class ImmutableSnapshot(@JvmField val name: String, @JvmField val settings: Map<*, *>)
