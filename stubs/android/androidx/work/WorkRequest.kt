// Stand-in for androidx.work's requests and their builders: what to run, how often, and the retry backoff.
// Constraints are kept but not checked (this machine counts as connected).
package androidx.work

import java.util.concurrent.TimeUnit

enum class NetworkType { NOT_REQUIRED, CONNECTED }

enum class BackoffPolicy { EXPONENTIAL, LINEAR }

class Constraints(val requiredNetworkType: NetworkType) {
    class Builder {
        private var network = NetworkType.NOT_REQUIRED
        fun setRequiredNetworkType(type: NetworkType) = apply { network = type }
        fun build() = Constraints(network)
    }
}

/** A one-time request has [periodMillis] 0. */
class WorkRequest(
    val workerClass: Class<out CoroutineWorker>,
    val periodMillis: Long,
    val constraints: Constraints?,
    val backoffPolicy: BackoffPolicy,
    val backoffMillis: Long,
) {
    class Builder(private val workerClass: Class<out CoroutineWorker>, private val periodMillis: Long) {
        private var constraints: Constraints? = null
        private var policy = BackoffPolicy.EXPONENTIAL
        private var backoff = 30_000L
        fun setConstraints(value: Constraints) = apply { constraints = value }
        fun setBackoffCriteria(policy: BackoffPolicy, delay: Long, unit: TimeUnit) = apply { this.policy = policy; backoff = unit.toMillis(delay) }
        fun build() = WorkRequest(workerClass, periodMillis, constraints, policy, backoff)
    }
}

inline fun <reified W : CoroutineWorker> OneTimeWorkRequestBuilder() = WorkRequest.Builder(W::class.java, 0L)

inline fun <reified W : CoroutineWorker> PeriodicWorkRequestBuilder(repeatInterval: Long, unit: TimeUnit) =
    WorkRequest.Builder(W::class.java, unit.toMillis(repeatInterval))
