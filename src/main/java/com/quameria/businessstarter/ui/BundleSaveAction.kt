/*
 * Wraps the bundle editor's draft, submit callback and form states in an object usable anywhere a
 * () -> Unit is expected. Invoking it calls bundleEditorSave with those values in the order they
 * were captured.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import com.quameria.businessstarter.inventory.CatalogDraft
import com.quameria.businessstarter.inventory.InventoryAction
import java.util.HashMap

private class BundleSaveAction(
    private val draft: CatalogDraft,
    private val onSubmit: (InventoryAction, (Result<String>) -> Unit) -> Unit,
    private val price: MutableState<String>,
    private val description: MutableState<String>,
    private val components: MutableState<HashMap<String, String>>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val onSaved: (String) -> Unit,
) : () -> Unit {
    /**
     * The state holders themselves are passed, not their values, so bundleEditorSave gets whatever
     * the form holds at the moment of the call.
     */
    override fun invoke() = bundleEditorSave(
        draft,
        onSubmit,
        price,
        description,
        components,
        busy,
        error,
        onSaved,
    )
}
