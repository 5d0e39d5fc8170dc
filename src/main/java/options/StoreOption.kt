package options

/** A store setting given instead of a plain size. */
class StoreOption(@JvmField val value: Int)
