// Stand-in for the health SDK's base proto message class `a_2` (outside code, not served).
package androidx.health.platform.client.proto

abstract class a_2 {
    abstract fun toByteArray(): ByteArray
}
