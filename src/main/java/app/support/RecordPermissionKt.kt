/*
 * Builds an android.permission.health read permission from the record type's registered name,
 * rejecting unregistered types with IllegalArgumentException.
 */
package app.support

import kotlin.reflect.KClass
import records.AppStateHolder

fun healthReadPermission(recordType: KClass<*>): String {
    val suffix = AppStateHolder.recordTypeNames[recordType]
    require(suffix != null) { "Given recordType is not valid : ${recordType.simpleName}" }
    return "android.permission.health.READ_" + suffix
}
