package common

import android.database.Cursor
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.RemoteException
import transport.TransportContext

/** A cursor function chosen by [kind]; kind 2 reads every row as a [TransportContext]. */
class DispatchFunctions(@JvmField val kind: Int) : (Cursor) -> Any? {
    override fun invoke(cursor: Cursor): Any? = when (kind) {
        2 -> buildList<TransportContext> {
            while (cursor.moveToNext()) {
                add(
                    TransportContext(
                        cursor.getString(cursor.getColumnIndexOrThrow("backend_name")),
                        cursor.getInt(cursor.getColumnIndexOrThrow("priority")),
                        cursor.getBlob(cursor.getColumnIndexOrThrow("extras")),
                    ),
                )
            }
        }
        else -> throw IllegalArgumentException("Unknown kind $kind")
    }

    companion object {
        /** Makes the service's first call and returns the value it replies with; a remote failure is rethrown. */
        @Throws(RemoteException::class)
        fun readReply(service: IInterface): Any? {
            val binder = service.asBinder()
            val data = Parcel.obtain()
            val reply = Parcel.obtain()
            try {
                data.writeInterfaceToken(binder.interfaceDescriptor ?: "")
                if (!binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0)) {
                    throw RemoteException("Call not handled by ${binder.interfaceDescriptor}")
                }
                reply.readException()
                return reply.readValue(DispatchFunctions::class.java.classLoader)
            } finally {
                reply.recycle()
                data.recycle()
            }
        }
    }
}
