package common

/** Holds one tag value. */
class ValueHolder {
    @JvmField
    var value: Int? = null
}
