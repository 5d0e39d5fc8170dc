package app.wrappers

import app.listeners.Result

/** A request outcome to hand to a callback: the [error] when set, else the [result]. */
class ResultWrapper(@JvmField val result: Result?, @JvmField val error: Any?)
