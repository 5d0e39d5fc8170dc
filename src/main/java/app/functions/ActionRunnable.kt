package app.functions

/** A deferred action run by the app's dispatchers; Java implements it as `Object invoke()`. */
fun interface ActionRunnable : () -> Any?
