package app.support

object AttributeMapper {
    /**
     * Map entries as OTLP attributes: [{"key": k, "value": {"stringValue": v}}, ...], with
     * intValue, doubleValue, boolValue, arrayValue or kvlistValue by the value's type. Null values
     * are left out.
     */
    @JvmStatic
    fun toAttributes(map: Map<*, *>): List<Map<String, Any?>> =
        map.entries.filter { it.value != null }.map { mapOf("key" to it.key.toString(), "value" to valueOf(it.value!!)) }

    private fun valueOf(value: Any): Map<String, Any?> = when (value) {
        is String -> mapOf("stringValue" to value)
        is Boolean -> mapOf("boolValue" to value)
        is Int, is Long, is Short, is Byte -> mapOf("intValue" to (value as Number).toLong())
        is Number -> mapOf("doubleValue" to value.toDouble())
        is Map<*, *> -> mapOf("kvlistValue" to mapOf("values" to toAttributes(value)))
        is Iterable<*> -> mapOf("arrayValue" to mapOf("values" to value.filterNotNull().map { valueOf(it) }))
        else -> mapOf("stringValue" to value.toString())
    }
}
