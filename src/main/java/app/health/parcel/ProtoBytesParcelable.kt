package app.health.parcel

import android.os.Parcel
import android.os.Parcelable
import android.system.OsConstants

/** Base class for Android [Parcelable] classes that wrap protos. */
public abstract class ProtoBytesParcelable : Parcelable {
  /** Returns the wrapped proto. */
  public abstract val proto: androidx.health.platform.client.proto.a_2

  /** Serialized proto. */
  public val serializedBytes: ByteArray by
    lazy {
      proto.toByteArray()
    }

  /**
   * Bitmask indicating the set of special object types marshalled by the Parcelable.
   *
   * See [describeContents].
   */
  override fun describeContents(): Int {
    // Must use the same 16384-byte threshold as writeToParcel, so the file-descriptor flag is set
    // exactly when shared memory is written.
    return if (serializedBytes.size > 16384) Parcelable.CONTENTS_FILE_DESCRIPTOR else 0
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other == null || javaClass != other.javaClass) {
      return false
    }
    // Equality and hashCode depend only on the wrapped proto. Two instances are equal only if they
    // are the same concrete subclass.
    return proto == (other as ProtoBytesParcelable).proto
  }

  override fun hashCode(): Int {
    return proto.hashCode()
  }

  /** Flatten this object in to a Parcel. */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    // Payloads larger than 16384 bytes are passed through shared memory instead of inline bytes.
    if (serializedBytes.size > 16384) {
      // The leading int tells the reader which form follows: 1 means a shared-memory region, 0
      // means an inline byte array.
      dest.writeInt(1)
      SharedMemoryApi.create(serializedBytes.size).use { m ->
        SharedMemoryApi.setProtect(m, OsConstants.PROT_READ or OsConstants.PROT_WRITE)
        m.mapReadWrite().run { put(serializedBytes) }
        // The bytes are copied in before the region is written to the parcel. The region is closed
        // after writing because `use` closes it.
        SharedMemoryApi.finishWrite(m)
        m.writeToParcel(dest, flags)
      }
    } else {
      dest.writeInt(0)
      dest.writeByteArray(serializedBytes)
    }
  }
}
