/*
 * Passes the callback's result, success or failure, to the waiting coroutine, and only while that
 * coroutine is still active.
 */
package com.quameria.businessstarter.ui

import kotlinx.coroutines.CancellableContinuation
import org.json.JSONObject

internal class CashHistorySheetCallback(private val continuation: CancellableContinuation<Result<JSONObject>>) : (Result<JSONObject>) -> Unit {
    override fun invoke(value: Result<JSONObject>) {
        if (continuation.isActive) continuation.resumeWith(Result.success(value))
    }
}
