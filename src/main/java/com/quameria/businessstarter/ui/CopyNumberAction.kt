/*
 * Copies a JSON record's "number" field to the Compose clipboard as plain text when invoked as a
 * no-argument callback.
 */
package com.quameria.businessstarter.ui

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.json.JSONObject

private class CopyNumberAction(
    private val clipboard: ClipboardManager,
    private val r: JSONObject,
) : Function0<Unit> {
    override fun invoke() {
        // optString keeps a missing "number" key from throwing.
        clipboard.setText(AnnotatedString(r.optString("number")))
    }
}
