package com.quameria.businessstarter.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.food.FoodContext
import com.quameria.businessstarter.food.FoodProduct
import com.quameria.businessstarter.food.FoodState
import com.quameria.businessstarter.food.FoodStockMode
import org.json.JSONObject

/**
 * Draws the error text, an optional ingredient-count button and the Cancel/Save row. It holds no
 * state of its own: every change goes through the MutableState values passed in, which save()
 * reads and writes.
 */
@Composable
private fun FoodProductActionButtons(
    original: FoodProduct?,
    countState: FoodState?,
    error: MutableState<String?>,
    recipe: MutableState<String>,
    mode: MutableState<String>,
    busy: MutableState<Boolean>,
    startRecipeCount: MutableState<Boolean>,
    onDismiss: () -> Unit,
    ctx: FoodContext,
    savedId: MutableState<String?>,
    photo: MutableState<String?>,
    existingPhoto: String?,
    onSaved: (String) -> Unit,
    onInventory: (FoodContext, FoodProduct) -> Unit,
    photoRequest: String,
    entity: String,
    name: MutableState<String>,
    allowed: List<String>,
    nature: MutableState<String>,
    attributeName: MutableState<String>,
    attributeValue: MutableState<String>,
    fields: MutableState<Set<String>>,
    selections: MutableState<Map<String, Set<String>>>,
    production: Boolean,
    tracking: MutableState<String>,
    decimals: MutableState<String>,
    active: MutableState<Boolean>,
    unit: MutableState<FoodUnitOption?>,
    fallback: MutableState<FoodUnitOption?>,
    category: MutableState<FoodCategoryOption?>,
    cost: MutableState<String>,
    expiry: MutableState<String>,
    warning: MutableState<String>,
    description: MutableState<String>,
    notes: MutableState<String>,
    attrs: MutableState<Map<String, String>?>,
    minimum: MutableState<String>,
    price: MutableState<String>,
    estimated: MutableState<Boolean?>,
    useEan: MutableState<Boolean>,
    ean: MutableState<String>,
    procedural: MutableState<Boolean>,
    master: JSONObject?,
    onSubmit: (ctx: FoodContext, draft: FoodProductDraft, request: FileReference?) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The wording of this error also decides below whether the count button appears, since it
        // is searched for "conteo" ignoring case. Rewording the error changes that.
        error.value?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Solo cuenta lo que consume esta receta. Se ofrece cuando el producto no lleva
        // existencias propias o cuando el error pide un conteo.
        if (
            original != null &&
            recipe.value.isNotBlank() &&
            setOf("RECIPE_ON_DEMAND", "BATCH_FINISHED").contains(mode.value) &&
            (original.mode == FoodStockMode.NO_STOCK ||
                error.value?.contains("conteo", ignoreCase = true) == true)
        ) {
            // This only raises a flag for the caller to act on. The button stays disabled when
            // countState or its inventoryContext is null, because there is nothing to count
            // against.
            Button(
                onClick = { startRecipeCount.value = true },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 50.dp),
                enabled = !busy.value && countState?.inventoryContext != null,
                shape = RoundedCornerShape(13.dp),
                colors = ButtonDefaults.buttonColors(containerColor = VWine),
            ) { Text("Contar ingredientes") }
            Text(
                "Cuenta solamente los ingredientes de esta receta en cada bodega pendiente. Al cerrar la revisión se intentará conectar el platillo.",
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // IntrinsicSize.Min together with fillMaxHeight on each button makes both match the taller
        // one when a label wraps to two lines.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel is locked while busy, so the editor cannot be dismissed while a save is still
            // running.
            OutlinedButton(
                onClick = onDismiss,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 54.dp)
                    .fillMaxHeight(),
                enabled = !busy.value,
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = VWine),
                border = BorderStroke(1.dp, VWine),
            ) {
                Text("Cancelar", style = MaterialTheme.typography.labelLarge)
            }
            // save() takes its arguments by position, and many are MutableState<String>. Swapping
            // two of them still compiles but writes the wrong field, so the order must follow
            // save's parameter list exactly.
            Button(
                onClick = {
                    save(
                        ctx, allowed, production, original, master, onSubmit, savedId,
                        existingPhoto, onSaved, onDismiss, onInventory, photoRequest, photo, busy, entity,
                        error, name, nature, mode, attributeName,
                        attributeValue, fields, selections, tracking,
                        decimals, active, unit, fallback,
                        category, cost, expiry, warning,
                        description, notes, attrs, minimum, price,
                        estimated, useEan, ean, procedural,
                        recipe,
                    )
                },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 54.dp)
                    .fillMaxHeight(),
                enabled = !busy.value && ctx.permits("catalog"),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = VWine),
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) {
                // New products are labelled with entity. When editing an existing product, the
                // label is an empty string.
                Text(
                    if (original == null) entity else "",
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }
    }
}
