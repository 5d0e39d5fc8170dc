package app.collections

import app.core.KeyValuePair

object MapBuilder {
    /** An insertion-ordered map of [pairs]; a later pair replaces an earlier one with the same key. */
    @JvmStatic
    fun of(vararg pairs: KeyValuePair): Map<Any?, Any?> {
        val map = LinkedHashMap<Any?, Any?>(pairs.size)
        for (pair in pairs) map[pair.key] = pair.value
        return map
    }
}
