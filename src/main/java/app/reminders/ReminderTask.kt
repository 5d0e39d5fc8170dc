package app.reminders

import app.functions.ActionRunnable
import io.flutter.plugin.common.MethodChannel

/** Answers [result] with success(null) when run; [kind] 22 is the only one used. */
class ReminderTask(@JvmField val kind: Int, @JvmField val result: MethodChannel.Result) : ActionRunnable {
    override fun invoke(): Any? {
        result.success(null)
        return null
    }
}
