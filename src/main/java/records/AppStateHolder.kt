package records

import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

object AppStateHolder {
    /** Record type to the name its permissions use, e.g. a steps record to "STEPS". */
    @JvmField
    val recordTypeNames: MutableMap<KClass<*>, String> = ConcurrentHashMap()
}
