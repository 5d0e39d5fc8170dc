package types

/** Stands for one Java type; tokens of the same type are equal. */
class TypeToken<T>(@JvmField val type: Class<T>) {
    override fun equals(other: Any?): Boolean = other is TypeToken<*> && other.type == type

    override fun hashCode(): Int = type.hashCode()
}
