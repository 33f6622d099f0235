// Stand-in for androidx.work's CoroutineWorker and WorkerParameters (androidx.work is an AAR that no reachable
// registry serves): the worker's doWork is run by the WorkManager stand-in beside this file.
package androidx.work

import android.content.Context
import java.util.UUID

class WorkerParameters(val id: UUID, val runAttemptCount: Int)

abstract class CoroutineWorker(appContext: Context, val params: WorkerParameters) {
    val applicationContext: Context = appContext.applicationContext

    abstract suspend fun doWork(): Result

    sealed class Result {
        object Success : Result()
        object Retry : Result()
        object Failure : Result()

        companion object {
            fun success(): Result = Success
            fun retry(): Result = Retry
            fun failure(): Result = Failure
        }
    }
}
