package healthsdk

import android.content.Context
import android.os.IBinder

/** The context the health data service keeps its permission token in. */
class DataSdkContext(val context: Context)

/** The remote callback binder a service reply is sent to. */
class SdkServiceBinder(val remote: IBinder)
