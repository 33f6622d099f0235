/*
 * Two screens render production pages from an AppSnapshot, and both show only the items whose type
 * is ItemType.PRODUCED. ProductionScreen keeps a chosen product id and the typed amount in plain
 * remembered state. When its button is pressed, it parses the amount and passes the id and a
 * positive quantity to onProduce. ProductionWorkspace shows the same products as cards, and their
 * buttons set a saveable selection and a mode flag. After the page, that selection opens
 * RecipeEditor or TransformationEditor with onSubmit and a callback that clears the selection.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.data.ItemRecord
import com.quameria.businessstarter.inventory.InventoryAction
import com.quameria.businessstarter.shared.ItemType

import kotlin.Result

@Composable
fun ProductionScreen(snapshot: AppSnapshot, onProduce: (String, Long) -> Unit) {
    // This filter runs again on each recomposition, so the list follows the snapshot passed in.
    val produced = snapshot.items.filter { it.type == ItemType.PRODUCED }
    // With no key on remember, this initial value is taken once, so later snapshots don't reset
    // the choice. It starts null if no produced item exists at first composition, and unlike the
    // workspace state it is lost on recreation.
    var itemId by remember { mutableStateOf(produced.firstOrNull()?.id) }
    // The amount is kept as raw text and is only parsed when the button is pressed.
    var amount by remember { mutableStateOf("1") }
    Page("Producción simple", "Transforma insumos en producto terminado sin introducir un MRP industrial.") {
        if (produced.isEmpty()) EmptyState("No hay productos producidos", "Crea un producto de tipo “Producto producido para inventario” y define su receta.")
        else {
            Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Options are item ids, and the label lambda looks up each id's name among the
                // current produced items.
                SimpleDropdown("Producto", itemId, produced.map { it.id }, { id -> produced.first { it.id == id }.name }) { itemId = it }
                LabeledTextField("Cantidad a producir", amount) { amount = it }
                // When itemId is null or matches no current produced item, the recipe hint line is
                // not shown.
                produced.firstOrNull { it.id == itemId }?.let { item: ItemRecord ->
                    val recipes = snapshot.recipes.filter { it.productItemId == item.id }
                    // Each matching recipe row counts as one component, so three rows for this
                    // product read "Consumirá 3 componente(s)".
                    Text(if (recipes.isEmpty()) "Este producto aún no tiene receta." else "Consumirá ${recipes.size} componente(s) según la receta.", color = if (recipes.isEmpty()) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
                // A click does nothing when no product is chosen, when parseQuantityMicro returns
                // null, or when the result is zero or negative, so an amount of "0" never reaches
                // onProduce.
                Button({ itemId?.let { id -> parseQuantityMicro(amount)?.let { q -> if (q > 0) onProduce(id, q) } } }, Modifier.fillMaxWidth()) { Text("Registrar producción") }
            } }
            SectionTitle("Existencia producida")
            // Every produced item is listed with its cost and stock, whatever product is currently
            // selected.
            produced.forEach { item ->
                ListItem(
                    headlineContent = { Text(item.name, fontWeight = FontWeight.SemiBold) },
                    supportingContent = { Text("Costo actual ${money(item.purchaseCostCents)} / ${item.unitName}") },
                    trailingContent = { Text("${qty(item.stockMicro)} ${item.unitName}") }
                )
                HorizontalDivider()
            }
        }
        // The spacer sits outside the if/else, so it follows both the empty state and the form.
        Spacer(Modifier.height(80.dp))
    }
}

@Composable
fun ProductionWorkspace(snapshot: AppSnapshot, onSubmit: (InventoryAction, (Result<String>) -> Unit) -> Unit) {
    // The selection and editRecipe both survive recreation, so a chosen product reopens in the
    // same editor. If the selected product leaves the list, no editor shows
    // while the id stays set.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }
    var editRecipe by rememberSaveable { mutableStateOf(false) }
    val items = snapshot.items.filter { it.type == ItemType.PRODUCED }
    Page("Producción por lotes", "Receta → consumo real → salida buena → costo del lote.") {
        InventoryNote("Comprá primero la materia prima con su documento. Creá el producto terminado y su receta desde Mi stock; aquí registrás el lote sin duplicar costos ni inventar existencias.")
        // There is no else here; with an empty list the forEach below simply draws nothing.
        if (items.isEmpty()) EmptyState("Todavía no hay productos para producir", "Crealos desde Inventario → Mi stock → Agregar → Crear nuevo artículo → Producción por lote.")
        items.forEach { item ->
            Card(Modifier.fillMaxWidth().padding(vertical = 5.dp)) { Column(Modifier.padding(14.dp)) {
                Text(item.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                Text("${qty(item.stockMicro)} ${item.unitName} · costo promedio ${money(item.purchaseCostCents)}")
                Row {
                    // Both buttons store the same id and differ only in editRecipe, and pressing a
                    // button on another card replaces the earlier selection.
                    TextButton({ selectedId = item.id; editRecipe = true }) { Text("Receta") }
                    Button({ selectedId = item.id; editRecipe = false }) { Text("Producir lote") }
                }
            } }
        }
        Spacer(Modifier.height(32.dp))
    }
    // The selected product opens either its recipe editor or the batch form
    items.firstOrNull { it.id == selectedId }?.let { selected ->
        if (editRecipe) RecipeEditor(selected, snapshot, onSubmit) { selectedId = null }
        else TransformationEditor(selected, snapshot, onSubmit) { selectedId = null }
    }
}
