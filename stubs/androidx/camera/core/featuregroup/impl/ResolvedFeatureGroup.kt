// Stand-in for the camera library's resolved feature group (outside code, not served).
package androidx.camera.core.featuregroup.impl

class ResolvedFeatureGroup(@JvmField val features: Set<Any?>) {
    /** The session config the group was last applied to. */
    @JvmField var appliedTo: Any? = null
}
