package app.contexts

import android.content.Context
import android.os.ResultReceiver
import app.holders.CallbackHolder
import app.listeners.ExecutorCallback
import java.util.concurrent.Executor

/** A sign-in-intent request in flight: where to launch, where results come back, and who is told. */
class IntentContext(
    context: Context,
    resultReceiver: ResultReceiver,
    executor: Executor,
    callback: ExecutorCallback,
) : CallbackHolder(context, resultReceiver, executor, callback)
