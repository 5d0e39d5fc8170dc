package app.health

import android.content.Context
import android.os.IBinder

/** Stores the health data permission token in the app's preferences. */
class PermissionTokenStore(val context: Context)

/** The remote callback told when the permission token has been stored. */
class PermissionTokenCallbackProxy(val remote: IBinder)
