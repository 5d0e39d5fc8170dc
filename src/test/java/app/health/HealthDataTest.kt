/*
 * Exercises the health bridge: permission tokens passed through remote binder callbacks, the
 * mapping from record types to read permission names, and how proto bytes are written to a parcel.
 * Remote is a Binder that checks the interface token and records each call as code/flags/payload,
 * so a test can compare what reached the other side. Wrapped pairs ProtoBytesParcelable with a
 * CREATOR that reads the written layout back: an int flag followed by either inline bytes or a
 * SharedMemory region.
 */
package app.health

import android.os.Binder
import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException
import android.os.SharedMemory
import androidx.health.platform.client.proto.a_2
import app.health.parcel.ProtoBytesParcelable
import app.support.healthReadPermission
import app.tasks.TaskDispatcher
import app.tasks2.DispatchTask
import healthsdk.DataSdkContext
import healthsdk.SdkServiceBinder
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import records.AppStateHolder

@RunWith(RobolectricTestRunner::class)
class HealthDataTest {
    private val context = RuntimeEnvironment.getApplication()

    /** A remote callback: checks the interface token and records code, flags and the string payload. */
    private class Remote(private val descriptor: String, private val fail: Boolean = false) : Binder() {
        val calls = ArrayList<String>()
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // With fail set, the call throws before anything is recorded, as a dead remote would.
            if (fail) throw RemoteException("gone")
            data.enforceInterface(descriptor)
            // Flags 1 is IBinder.FLAG_ONEWAY; "-" marks a call whose parcel held nothing after the
            // interface token.
            calls += "$code/$flags/" + (if (data.dataAvail() > 0) data.readString() else "-")
            return true
        }
    }

    @Test
    fun permissionTokenIsReadAndWrittenThroughTheRemoteCallbacks() {
        val sdk = "androidx.health.platform.client.impl.sdkservice."
        val get = Remote(sdk + "IGetPermissionTokenCallback")
        val set = Remote(sdk + "ISetPermissionTokenCallback")
        // Kind 5 reads the stored token and sends it to the get callback; here it runs before any
        // token has been stored.
        TaskDispatcher(5, DataSdkContext(context), SdkServiceBinder(get)).run()
        // Kind 4 stores "tok-1" and notifies the set callback, which receives no payload.
        DispatchTask(PermissionTokenStore(context), "tok-1", PermissionTokenCallbackProxy(set), 4).run()
        TaskDispatcher(5, DataSdkContext(context), SdkServiceBinder(get)).run()
        // The second read carries the token that was stored in between.
        assertEquals(listOf("1/1/", "1/1/tok-1"), get.calls)
        assertEquals(listOf("1/1/-"), set.calls)

        // A dead remote is logged; the token is stored before the remote is told.
        DispatchTask(PermissionTokenStore(context), "tok-2", PermissionTokenCallbackProxy(Remote("", fail = true)), 4).run()
        TaskDispatcher(5, DataSdkContext(context), SdkServiceBinder(get)).run()
        assertEquals("1/1/tok-2", get.calls.last())
    }

    private class Steps
    private class Sleep

    @Test
    fun readPermissionNamesMappedTypesAndRejectsOthers() {
        // recordTypeNames is a shared map, so the entry is removed in finally to keep it out of
        // other tests.
        AppStateHolder.recordTypeNames[Steps::class] = "STEPS"
        try {
            assertEquals("android.permission.health.READ_STEPS", healthReadPermission(Steps::class))
            val e = assertThrows(IllegalArgumentException::class.java) { healthReadPermission(Sleep::class) }
            // An unmapped class is rejected, and its simple name appears in the message.
            assertEquals("Given recordType is not valid : Sleep", e.message)
        } finally {
            AppStateHolder.recordTypeNames.remove(Steps::class)
        }
    }

    /**
     * Serializes to exactly the bytes it was built with, so the round trip can be compared byte
     * for byte.
     */
    private class Bytes(val data: ByteArray) : a_2() {
        override fun toByteArray() = data
    }

    /** The receiving side: reads what [ProtoBytesParcelable.writeToParcel] wrote. */
    private class Wrapped(override val proto: Bytes) : ProtoBytesParcelable() {
        companion object {
            @JvmField val CREATOR = object : Parcelable.Creator<Wrapped> {
                // The leading int chooses the layout. 0 means the bytes follow inline; any other
                // value means a SharedMemory region follows, which is mapped read-only and copied
                // whole into a new array before `use` closes it.
                override fun createFromParcel(p: Parcel) = Wrapped(Bytes(
                    if (p.readInt() == 0) p.createByteArray()!!
                    else SharedMemory.CREATOR.createFromParcel(p).use { m -> ByteArray(m.size).also { m.mapReadOnly().get(it) } },
                ))
                override fun newArray(size: Int) = arrayOfNulls<Wrapped>(size)
            }
        }
    }

    @Test
    fun protoBytesGoInlineUpTo16384AndThroughSharedMemoryAbove() {
        // 16,384 is the largest size sent inline and 16,385 the smallest sent through shared
        // memory, so the pair pins the boundary.
        for (size in listOf(16_384, 16_385)) {
            // Multiplying by 31 gives bytes that vary by position, so a shifted or truncated copy
            // fails the comparison.
            val data = ByteArray(size) { (it * 31).toByte() }
            val parcel = Parcel.obtain()
            try {
                val sent = Wrapped(Bytes(data))
                // Only the shared-memory layout reports CONTENTS_FILE_DESCRIPTOR, since only it
                // puts a file descriptor into the parcel.
                assertEquals(if (size > 16_384) Parcelable.CONTENTS_FILE_DESCRIPTOR else 0, sent.describeContents())
                sent.writeToParcel(parcel, 0)
                // Rewound once to peek at the flag, and again below so the CREATOR reads the flag
                // itself before the bytes.
                parcel.setDataPosition(0)
                assertEquals(if (size > 16_384) 1 else 0, parcel.readInt())
                parcel.setDataPosition(0)
                assertArrayEquals(data, Wrapped.CREATOR.createFromParcel(parcel).proto.data)
            } finally {
                parcel.recycle()
            }
        }
    }
}
