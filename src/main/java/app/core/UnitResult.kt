package app.core

/** The "no value" result returned by dispatch actions. */
object UnitResult {
    @JvmField val instance: Unit = Unit
}
