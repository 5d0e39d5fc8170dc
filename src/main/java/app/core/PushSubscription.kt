package app.core

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

/** The app id registered for push, with the token the push service gave it (null once cleared). */
class PushSubscription(private val appId: String, private val token: String?) {
    fun appId(): String = appId

    fun token(): String? = token

    companion object {
        fun withToken(subscription: PushSubscription, token: String?): PushSubscription =
            PushSubscription(subscription.appId, token)
    }
}

/** The Gson type of a stored [PushSubscription]. */
class SubscriptionTypeToken : TypeToken<PushSubscription>()

/**
 * Keeps the push subscription and registers for push through [requestToken], which is handed the
 * app id to register; the token comes back through [handleRegistration].
 */
class PushRegistrar(
    @JvmField val client: Client,
    /** Where the subscription is stored; null when there is no storage. */
    @JvmField val subscriptionFile: Lazy<File?>,
    private val requestToken: (appId: String?) -> Unit,
) {
    /** The subscription held in memory, possibly ahead of the stored one. */
    var pendingSubscription: PushSubscription? = null
    var failureCount = 0
    var retryAtMillis = 0L
    var inFlight = false
    var suspended = false

    fun currentSubscription(): PushSubscription? = pendingSubscription

    /** Starts a registration unless one is running or the registrar is suspended; [force] skips the backoff. */
    fun register(force: Boolean) {
        if (inFlight || suspended || (!force && System.currentTimeMillis() < retryAtMillis)) return
        inFlight = true
        requestToken(pendingSubscription?.appId())
    }

    /** The push service gave [token] to [appId]: that is now the subscription. */
    fun handleRegistration(appId: String, token: String) {
        pendingSubscription = PushSubscription(appId, token)
        inFlight = false
        failureCount = 0
        client.logger.log("Push app_id $appId registered.")
    }

    /** The JSON writer and the log the registrar uses. */
    class Client(private val writer: JsonWriter, @JvmField val logger: Logger) {
        fun jsonWriter(): JsonWriter = writer
    }

    class JsonWriter(@JvmField val gson: Gson)

    fun interface Logger {
        fun log(message: String)
    }
}
