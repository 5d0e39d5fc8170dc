package ipc

import android.os.IInterface
import android.os.RemoteException
import futures.ListenerKey

/** A call made on a bound remote service; its reply goes to [ListenerKey.setResult]. */
fun interface BinderCall {
    @Throws(RemoteException::class)
    fun onBinderReply(remote: IInterface, key: ListenerKey)
}
