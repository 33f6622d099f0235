/*
 * Packs the transformation editor's recipe, product, request, form state and callbacks into a
 * no-argument function object, so a UI handler can start the save by invoking it.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import com.quameria.businessstarter.data.ItemRecord
import com.quameria.businessstarter.data.RecipeComponentRecord
import com.quameria.businessstarter.inventory.InventoryAction
import java.util.HashMap

private class TransformationEditorSaveAction(
    private val recipe: List<RecipeComponentRecord>,
    private val product: ItemRecord,
    private val bundle: Boolean,
    private val request: String,
    private val onSubmit: (com.quameria.businessstarter.inventory.InventoryAction, (Result<String>) -> Unit) -> Unit,
    private val planned: MutableState<String>,
    private val good: MutableState<String>,
    private val extra: MutableState<String>,
    private val reference: MutableState<String>,
    private val notes: MutableState<String>,
    private val actual: MutableState<HashMap<String, String>>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Forwards each captured value unchanged, in constructor order, to
        // transformationEditorSave; the MutableState holders themselves are passed, not their
        // current values, and nothing is read here.
        transformationEditorSave(recipe, product, bundle, request, onSubmit, planned, good, extra, reference, notes, actual, busy, error, onDismiss)
    }
}
