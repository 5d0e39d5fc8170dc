package app.support

import util.Lazy

object LazyFactory {
    @JvmStatic
    fun create(initializer: () -> Any?): Lazy = Lazy(initializer)
}
