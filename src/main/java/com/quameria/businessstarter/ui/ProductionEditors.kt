package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.data.ItemRecord
import com.quameria.businessstarter.data.RecipeComponentInput
import com.quameria.businessstarter.data.RecipeComponentRecord
import com.quameria.businessstarter.inventory.InventoryAction
import com.quameria.businessstarter.inventory.InventoryMath
import com.quameria.businessstarter.inventory.TransformationInput
import com.quameria.businessstarter.shared.ItemType
import java.util.HashMap
import java.util.UUID

/** Items a recipe may consume: stock-tracked, not services, never the product itself. */
private fun recipeComponents(product: ItemRecord, snapshot: AppSnapshot) =
    snapshot.items.filter { it.id != product.id && it.type != ItemType.SERVICE && it.trackStock }

/**
 * Turns the quantities typed for one batch of [yieldText] units into per-unit amounts and saves the
 * recipe; a blank line is skipped, anything else that is not a positive quantity is refused.
 */
internal fun recipeEditorSave(
    onSubmit: (InventoryAction, (Result<String>) -> Unit) -> Unit,
    product: ItemRecord,
    expectedRevision: Long,
    yieldText: MutableState<String>,
    quantities: MutableState<HashMap<String, String>>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onDismiss: () -> Unit,
) {
    if (busy.value) return
    try {
        val batch = positiveQuantity(yieldText.value)
        val lines = quantities.value.filterValues { it.isNotBlank() }.map { (id, text) ->
            // Per unit = batch amount × 1000 / batch size, in thousandths (half up).
            RecipeComponentInput(id, InventoryMath.ratio(positiveQuantity(text), 1_000, batch))
        }
        require(lines.isNotEmpty()) { "Agrega al menos un componente con cantidad válida." }
        require(lines.all { it.quantityMicroPerUnit > 0 }) { "Una cantidad es demasiado pequeña para el lote indicado." }
        busy.value = true
        error.value = null
        onSubmit(InventoryAction.Recipe(product.id, lines, expectedRevision.takeIf { it >= 0 })) { result ->
            busy.value = false
            result.onSuccess { onDismiss() }.onFailure { error.value = it.message }
        }
    } catch (failed: Exception) {
        error.value = failed.message
    }
}

@Composable
fun RecipeEditor(product: ItemRecord, snapshot: AppSnapshot, onSubmit: (InventoryAction, (Result<String>) -> Unit) -> Unit, onDismiss: () -> Unit) {
    val components = recipeComponents(product, snapshot)
    val yieldText = rememberSaveable(product.id) { mutableStateOf("1") }
    // Saved per-unit amounts come back as the amounts of a one-unit batch.
    val quantities = rememberSaveable(product.id) {
        mutableStateOf(HashMap(snapshot.recipes.filter { it.productItemId == product.id }.associate { it.componentItemId to qty(it.quantityMicroPerUnit) }))
    }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    InventoryModal("Receta · ${product.name}", onDismiss, busy.value, footer = {
        InventorySaveFooter("Guardar receta", busy.value, error.value) {
            recipeEditorSave(onSubmit, product, product.details.serverVersion, yieldText, quantities, busy, error, onDismiss)
        }
    }) {
        InventoryNote("Indica cuánto consume un lote del tamaño que elijas. La receta guarda el consumo por unidad de ${product.unitName}.")
        LabeledTextField("Tamaño del lote (${product.unitName})", yieldText.value) { yieldText.value = it }
        if (components.isEmpty()) Text("Primero crea los insumos que forman parte de esta receta.")
        components.forEach { c ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(c.name)
                    Text(c.unitName, style = MaterialTheme.typography.labelSmall)
                }
                LabeledTextField("Cantidad", quantities.value[c.id].orEmpty(), { v -> quantities.value = HashMap(quantities.value).also { it[c.id] = v } }, Modifier.width(130.dp))
            }
        }
    }
}

/**
 * Records one batch: planned and good output, extra cost, reference and, where they differ from the
 * recipe, the amounts really consumed. The request id stays the same for every resend.
 */
internal fun transformationEditorSave(
    recipe: List<RecipeComponentRecord>,
    product: ItemRecord,
    bundle: Boolean,
    request: String,
    onSubmit: (InventoryAction, (Result<String>) -> Unit) -> Unit,
    planned: MutableState<String>,
    good: MutableState<String>,
    extra: MutableState<String>,
    reference: MutableState<String>,
    notes: MutableState<String>,
    actual: MutableState<HashMap<String, String>>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onDismiss: () -> Unit,
) {
    if (busy.value) return
    try {
        require(recipe.isNotEmpty()) { "Configura la receta primero." }
        val plannedMicro = positiveQuantity(planned.value)
        val goodMicro = positiveQuantity(good.value)
        require(!bundle || plannedMicro % 1_000L == 0L) { "El bandeo requiere paquetes enteros." }
        require(reference.value.isNotBlank()) { "Escribe la referencia del lote." }
        val extraCents = if (extra.value.isBlank()) 0L else validMoney(extra.value)
        val inputs = recipe.mapNotNull { line ->
            actual.value[line.componentItemId]?.takeIf { it.isNotBlank() }?.let { RecipeComponentInput(line.componentItemId, positiveQuantity(it)) }
        }
        busy.value = true
        error.value = null
        onSubmit(InventoryAction.Transform(TransformationInput(product.id, plannedMicro, goodMicro, extraCents, reference.value.trim(), notes.value, inputs, request))) { result ->
            busy.value = false
            result.onSuccess { onDismiss() }.onFailure { error.value = it.message }
        }
    } catch (failed: Exception) {
        error.value = failed.message
    }
}

@Composable
fun TransformationEditor(product: ItemRecord, snapshot: AppSnapshot, onSubmit: (InventoryAction, (Result<String>) -> Unit) -> Unit, onDismiss: () -> Unit) {
    val recipe = snapshot.recipes.filter { it.productItemId == product.id }
    val request = rememberSaveable(product.id) { UUID.randomUUID().toString() }
    val planned = rememberSaveable(product.id) { mutableStateOf("") }
    val good = rememberSaveable(product.id) { mutableStateOf("") }
    val extra = rememberSaveable(product.id) { mutableStateOf("") }
    val reference = rememberSaveable(product.id) { mutableStateOf("") }
    val notes = rememberSaveable(product.id) { mutableStateOf("") }
    val actual = remember(product.id) { mutableStateOf(HashMap<String, String>()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    InventoryModal("Producir lote · ${product.name}", onDismiss, busy.value, footer = {
        InventorySaveFooter("Registrar lote", busy.value, error.value) {
            transformationEditorSave(recipe, product, product.details.isBundle, request, onSubmit, planned, good, extra, reference, notes, actual, busy, error, onDismiss)
        }
    }) {
        if (recipe.isEmpty()) InventoryNote("Este producto aún no tiene receta. Configúrala antes de producir.")
        LabeledTextField("Cantidad planificada (${product.unitName})", planned.value) { planned.value = it }
        LabeledTextField("Salida buena (${product.unitName})", good.value) { good.value = it }
        MoneyInput("Costo adicional USD", extra.value, { extra.value = it })
        LabeledTextField("Referencia del lote *", reference.value) { reference.value = it }
        LabeledTextField("Notas", notes.value) { notes.value = it }
        if (recipe.isNotEmpty()) SectionTitle("Consumo real", "Vacío: se consume lo que indica la receta para la cantidad planificada.")
        recipe.forEach { line ->
            val component = snapshot.items.firstOrNull { it.id == line.componentItemId }
            val plannedMicro = parseQuantityMicro(planned.value) ?: 0L
            Text(
                "${component?.name ?: "Componente"} · receta ${if (plannedMicro > 0) qty(InventoryMath.consumption(line.quantityMicroPerUnit, plannedMicro)) else "—"} ${component?.unitName.orEmpty()}",
                fontWeight = FontWeight.SemiBold,
            )
            LabeledTextField("Consumo real", actual.value[line.componentItemId].orEmpty()) { v ->
                actual.value = HashMap(actual.value).also { it[line.componentItemId] = v }
            }
        }
    }
}
