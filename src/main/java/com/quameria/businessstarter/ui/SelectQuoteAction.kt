/*
 * Turns a JSON record into a no-argument callback that passes the record's "id" to onSelect.
 */
package com.quameria.businessstarter.ui

import org.json.JSONObject

private class SelectQuoteAction(
    private val onSelect: (String) -> Unit,
    private val r: JSONObject,
) : Function0<Unit> {
    override fun invoke() {
        // getString throws when "id" is missing.
        onSelect(r.getString("id"))
    }
}
