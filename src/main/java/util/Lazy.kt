package util

/** A value computed once, on first access; a kotlin.Lazy, so Java and Kotlin callers share it. */
class Lazy(initializer: () -> Any?) : kotlin.Lazy<Any?> by lazy(initializer)
