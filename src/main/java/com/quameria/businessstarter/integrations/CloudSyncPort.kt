/*
 * Suspending contract to push outbox entries, up to limit (default 100), and pull changes from a
 * cursor string.
 */
package com.quameria.businessstarter.integrations

interface CloudSyncPort {
    suspend fun pushOutbox(limit: Int = 100): IntegrationResult<Int>
    suspend fun pullChanges(cursor: String): IntegrationResult<String>
}
