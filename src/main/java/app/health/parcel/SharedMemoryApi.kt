package app.health.parcel

import android.os.SharedMemory
import android.system.OsConstants

/** The shared-memory calls [ProtoBytesParcelable] uses for payloads too large to pass inline. */
object SharedMemoryApi {
  fun create(size: Int): SharedMemory = SharedMemory.create("ProtoBytesParcelable", size)

  fun setProtect(memory: SharedMemory, prot: Int) {
    memory.setProtect(prot)
  }

  /** Ends writing: the region becomes read-only before it is handed on. */
  fun finishWrite(memory: SharedMemory) {
    memory.setProtect(OsConstants.PROT_READ)
  }
}
