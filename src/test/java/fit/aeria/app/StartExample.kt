package fit.aeria.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import testing.Reply
import testing.call

/**
 * The start example (README): launches MainActivity under Robolectric and plays Dart's part through
 * the Flutter stand-in, printing each reply. Left out of the test run; started by name.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor.binaryMessenger
        show("reminders status", messenger.call(MainActivity.REMINDERS_CHANNEL, "status"))
        show("appearance setNightMode dark", messenger.call(MainActivity.APPEARANCE_CHANNEL, "setNightMode", mapOf("mode" to "dark")))
        show("update info", messenger.call(MainActivity.UPDATE_CHANNEL, "info"))
    }

    private fun show(what: String, reply: Reply) =
        println("$what -> " + (reply.errorCode?.let { "error $it" } ?: if (reply.notImplemented) "not implemented" else reply.value))
}
