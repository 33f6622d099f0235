// Stand-in for androidx.work's WorkManager: unique work runs on one background thread of this process. A one-time
// request runs once (again after its backoff while it answers retry); a periodic one runs now and then every period.
// KEEP ignores a request while work of that name is queued or running; REPLACE cancels it first.
package androidx.work

import android.content.Context
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

enum class ExistingWorkPolicy { KEEP, REPLACE }

enum class ExistingPeriodicWorkPolicy { KEEP, REPLACE }

class WorkManager private constructor(private val context: Context) {
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "work-manager").apply { isDaemon = true } }
    private val unique = mutableMapOf<String, Future<*>>()

    fun enqueueUniqueWork(name: String, policy: ExistingWorkPolicy, request: WorkRequest) =
        enqueue(name, policy == ExistingWorkPolicy.KEEP, request)

    fun enqueueUniquePeriodicWork(name: String, policy: ExistingPeriodicWorkPolicy, request: WorkRequest) =
        enqueue(name, policy == ExistingPeriodicWorkPolicy.KEEP, request)

    private fun enqueue(name: String, keep: Boolean, request: WorkRequest) = synchronized(unique) {
        val current = unique[name]
        if (current != null && !current.isDone) {
            if (keep) return
            current.cancel(false)
        }
        unique[name] = if (request.periodMillis > 0) {
            executor.scheduleAtFixedRate({ run(request, 0) }, 0, request.periodMillis, TimeUnit.MILLISECONDS)
        } else {
            schedule(name, request, 0, 0)
        }
    }

    private fun schedule(name: String, request: WorkRequest, attempt: Int, delayMillis: Long): Future<*> =
        executor.schedule({
            if (run(request, attempt) is CoroutineWorker.Result.Retry) synchronized(unique) {
                val backoff = if (request.backoffPolicy == BackoffPolicy.LINEAR) request.backoffMillis * (attempt + 1)
                else request.backoffMillis shl attempt.coerceAtMost(20)
                unique[name] = schedule(name, request, attempt + 1, backoff)
            }
        }, delayMillis, TimeUnit.MILLISECONDS)

    /** A worker that throws counts as failed, as in WorkManager. */
    private fun run(request: WorkRequest, attempt: Int): CoroutineWorker.Result = runCatching {
        val worker = request.workerClass.getConstructor(Context::class.java, WorkerParameters::class.java)
            .newInstance(context, WorkerParameters(UUID.randomUUID(), attempt))
        runBlocking { worker.doWork() }
    }.getOrDefault(CoroutineWorker.Result.failure())

    companion object {
        private var instance: WorkManager? = null

        @Synchronized
        fun getInstance(context: Context): WorkManager =
            instance?.takeIf { it.context === context.applicationContext } ?: WorkManager(context.applicationContext).also { instance = it }
    }
}
