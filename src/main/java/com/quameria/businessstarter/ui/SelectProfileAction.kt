/*
 * When invoked, marks profile p as selected and clears any pending error message.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private class SelectProfileAction(
    private val p: JSONObject,
    private val selected: MutableState<JSONObject?>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Both writes go through MutableState, so composables reading these states recompose.
        selected.value = p
        error.value = null
    }
}
