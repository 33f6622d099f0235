/*
 * Captures the recipe editor's submit callback, product, expected revision and form states so the
 * save can be passed as a () -> Unit. Invoking it calls recipeEditorSave with them in the same
 * order.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import com.quameria.businessstarter.data.ItemRecord
import com.quameria.businessstarter.inventory.InventoryAction
import java.util.HashMap

private class RecipeSaveAction(
    private val onSubmit: (InventoryAction, (Result<String>) -> Unit) -> Unit,
    private val product: ItemRecord,
    private val expectedRevision: Long,
    private val yieldText: MutableState<String>,
    private val quantities: MutableState<HashMap<String, String>>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    /**
     * The state holders are passed as is, so recipeEditorSave gets the yield and quantities
     * current at the moment of the tap.
     */
    override fun invoke() = recipeEditorSave(
        onSubmit,
        product,
        expectedRevision,
        yieldText,
        quantities,
        busy,
        error,
        onDismiss,
    )
}
