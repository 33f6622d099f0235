/*
 * Posts the full payload to /registration for admins, or only the customer to /express otherwise,
 * then calls onSaved or stores the error message.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun customer47CreateSave(
    request: suspend (String, String, JSONObject, String?) -> JSONObject?,
    admin: Boolean, payload: JSONObject, customer: JSONObject,
    key: String, onSaved: () -> Unit, error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        request("POST", if (admin) "/registration" else "/express", if (admin) payload else customer, key)
        onSaved()
    } catch (cause: CancellationException) {
        // Rethrown so that cancellation is not shown as an error.
        throw cause
    } catch (cause: Exception) {
        error.value = cause.message
    } finally {
        // busy is cleared on every outcome, cancellation included.
        busy.value = false
    }
}
