/*
 * Fetches an inventory path with URL-encoded filters within contextTimeoutMillis, and accepts only
 * a successful reply whose workspace_id equals the caller's workspace. complete is called only
 * while matches(who, generation) holds, so results for an outdated caller are dropped.
 */
package com.quameria.businessstarter.food

import java.net.URLEncoder
import java.util.concurrent.CancellationException

import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

import org.json.JSONObject

internal suspend fun FoodController.loadInventory(
    path: String,
    filters: Map<String, String>,
    who: FoodIdentity,
    generation: Long,
    complete: (Result<JSONObject>) -> Unit
) {
    try {
        // Example: filters {"q": "a b"} become q=a+b, and an empty map gives an empty string.
        val query = filters.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }
        val result = withTimeout(contextTimeoutMillis) {
            requestInventory(path, who, query)
        }
        val returnedWorkspace = result.optString("workspace_id")
        if (!result.optBoolean("success") || returnedWorkspace != who.workspace) {
            // The IllegalStateException thrown here reaches the generic catch and is reported as a
            // failure.
            error("Check failed.")
        }
        if (matches(who, generation)) complete(Result.success(result))
    } catch (error: TimeoutCancellationException) {
        // This catch comes before the CancellationException catch because a timeout is a subclass
        // of it.
        if (matches(who, generation)) {
            complete(Result.failure(
                IllegalStateException("La consulta tardó demasiado. Intenta de nuevo.")
            ))
        }
    } catch (error: CancellationException) {
        // Other cancellation is rethrown, so complete is never called for it.
        throw error
    } catch (error: Exception) {
        if (matches(who, generation)) complete(Result.failure(error))
    }
}
