/*
 * Builds the inventory screens: a searchable, paginated item catalog, a list of recent inventory
 * movements, a dialog to create items and a recipe editor. ProductsScreen reads all data from an
 * AppSnapshot and keeps only UI state: page, search text, type filter and which dialog is open.
 * Changes leave through the onAdd and onRecipe callbacks, and the screen closes each dialog right
 * after calling them. allowedTypes narrows the types the add dialog offers by the organization's
 * sector and the RECIPES capability. The recipe editor keeps each component's quantity as text
 * keyed by item id and parses it only when the recipe is saved.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.data.ItemInput
import com.quameria.businessstarter.data.ItemRecord
import com.quameria.businessstarter.data.RecipeComponentInput
import com.quameria.businessstarter.shared.BusinessCapability
import com.quameria.businessstarter.shared.BusinessSector
import com.quameria.businessstarter.shared.ItemType

/**
 * Maps each ItemType to its display label for card subtitles, the filter options and the type
 * dropdown. The when is an exhaustive expression with no else branch, so a new ItemType entry must
 * get a label here before the code compiles.
 */
internal fun itemTypeLabel(t: ItemType) = when (t) {
    ItemType.MERCHANDISE -> "Producto terminado"
    ItemType.INPUT -> "Insumo / materia prima"
    ItemType.PREPARED -> "Preparado al vender"
    ItemType.PRODUCED -> "Producto elaborado"
    ItemType.SERVICE -> "Servicio"
    ItemType.OPERATING_CONSUMABLE -> "Consumible operativo"
}

/**
 * Returns the types a new item may have. With no organization it returns an empty list, and
 * AddItemDialog then falls back to MERCHANDISE and hides its type dropdown. Example:
 * FOOD_AND_BEVERAGE without the RECIPES capability yields INPUT, MERCHANDISE and
 * OPERATING_CONSUMABLE.
 */
private fun allowedTypes(snapshot: AppSnapshot): List<ItemType> {
    val org = snapshot.organization ?: return emptyList()
    // Each sector gets its own type list and there is no else branch, so every sector value must
    // appear here.
    val base = when (org.sector) {
        BusinessSector.FOOD_AND_BEVERAGE ->
            listOf(
                ItemType.INPUT,
                ItemType.PREPARED,
                ItemType.MERCHANDISE,
                ItemType.OPERATING_CONSUMABLE
            )

        BusinessSector.RETAIL, BusinessSector.DISTRIBUTION -> listOf(
            ItemType.MERCHANDISE,
            ItemType.OPERATING_CONSUMABLE
        )

        BusinessSector.SERVICES -> listOf(
            ItemType.SERVICE,
            ItemType.OPERATING_CONSUMABLE
        )

        BusinessSector.WORKSHOP_REPAIR -> listOf(
            ItemType.SERVICE,
            ItemType.MERCHANDISE,
            ItemType.OPERATING_CONSUMABLE
        )

        BusinessSector.LIGHT_PRODUCTION -> listOf(
            ItemType.INPUT,
            ItemType.PRODUCED,
            ItemType.OPERATING_CONSUMABLE
        )
    }
    // PREPARED is removed unless the snapshot has the RECIPES capability, and every other type
    // passes unchanged. Only the FOOD_AND_BEVERAGE list contains PREPARED, so only that sector is
    // affected.
    return base.filter {
        it != ItemType.PREPARED || snapshot.capabilities.contains(
            BusinessCapability.RECIPES
        )
    }
}

@Composable
fun ProductsScreen(
    snapshot: AppSnapshot,
    onAdd: (ItemInput) -> Unit,
    onRecipe: (String, List<RecipeComponentInput>) -> Unit,
    onOpenPurchases: () -> Unit
) {
    // page is zero-based, and each page shows 10 items.
    var page by remember { mutableIntStateOf(0) }
    var search by remember { mutableStateOf("") };
    var typeFilter by remember { mutableStateOf("") }
    var filters by remember { mutableStateOf(false) }
    // Returns to the first page whenever the search text or the type filter changes, so a shorter
    // result list does not leave the view past its end. Until the effect runs, the earlier page
    // value is still used.
    LaunchedEffect(search, typeFilter) { page = 0 }
    // Recomputed on every recomposition. A blank search matches every item; otherwise the name or
    // the SKU must contain the text, ignoring case. typeFilter holds an enum name, and an empty
    // value means all types.
    val filtered = snapshot.items.filter { i ->
        (search.isBlank() || i.name.contains(search, true) || i.details.sku.contains(
            search,
            true
        )) &&
                (typeFilter.isBlank() || i.type.name == typeFilter)
    }
    // A non-null recipeItem means the recipe editor is open for that item. The add flag opens the
    // new-item dialog.
    var add by remember { mutableStateOf(false) }; var recipeItem by remember {
        mutableStateOf<ItemRecord?>(
            null
        )
    }
    Page(
        title = "Inventario",
        subtitle = "Catálogo, existencias, costo y trazabilidad según cómo opera tu negocio.",
        action = { FilledTonalButton({ add = true }) { HugeText("+") } }) {
        OutlinedTextField(
            search,
            { search = it },
            Modifier.fillMaxWidth(),
            placeholder = { Text("Buscar por nombre o SKU") },
            leadingIcon = { Text("⌕") },
            singleLine = true,
            trailingIcon = { IconButton({ filters = true }) { HugeText("≡") } })
        // The type choice updates typeFilter, and the list, as soon as it is picked. Aplicar only
        // closes the sheet.
        if (filters) VSheet("Filtros", {
            filters = false
        }) {
            FinanceChoice(
                "Tipo",
                typeFilter,
                listOf("" to "Todos") + ItemType.entries.map { it.name to itemTypeLabel(it) },
                { typeFilter = it })
            Button({ filters = false }) { Text("Aplicar") }
        }
        // This check uses the whole catalog, not the filtered list. A search that matches nothing
        // shows an empty page instead of this message.
        if (snapshot.items.isEmpty()) EmptyState(
            "Tu catálogo está vacío",
            "Crea los artículos que vendes, compras o utilizas. Se crearán con existencia cero; después registra la compra que les da ingreso.",
            "Crear artículo"
        ) { add = true }
        else {
            Card(
                Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primaryContainer)
            ) {
                Row(
                    Modifier.padding(14.dp).fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("¿Recibiste mercadería o insumos?", fontWeight = FontWeight.Bold)
                        Text("Dales ingreso con su documento de compra.", style = MaterialTheme.typography.bodySmall)
                    }; Button(onOpenPurchases) { Text("Compras") }
                }
            }
            Spacer(Modifier.height(10.dp))
            // The controls get the filtered count, so the number of pages follows the current
            // search and filter.
            CatalogPageControls(page, filtered.size) { page = it }
            // Shows one page of the filtered list. Page 2 shows positions 20 to 29, and take(10)
            // simply returns fewer items on a short last page.
            filtered.drop(page * 10).take(10).forEach { item ->
                val recipe = snapshot.recipes.filter { it.productItemId == item.id }
                Card(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                    Row(
                        Modifier.padding(14.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(item.name, fontWeight = FontWeight.SemiBold)
                            Text(
                                itemTypeLabel(item.type),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                            Spacer(Modifier.height(4.dp))
                            // Stock, cost and sale price appear only for stock-tracked items.
                            // Untracked PREPARED items get their own note, and any other untracked
                            // item shows just the sale price.
                            if (item.trackStock) Text(
                                "Existencia ${qty(item.stockMicro)} ${item.unitName} · Costo ${money(item.purchaseCostCents)} · Venta ${money(item.salePriceCents)}",
                                style = MaterialTheme.typography.bodySmall
                            )
                            else if (item.type == ItemType.PREPARED) Text(
                                "Se prepara al vender · Venta ${money(item.salePriceCents)}",
                                style = MaterialTheme.typography.bodySmall
                            )
                            else Text(
                                "Venta ${money(item.salePriceCents)}",
                                style = MaterialTheme.typography.bodySmall
                            )
                            if (recipe.isNotEmpty()) Text(
                                "Receta: ${recipe.size} componente(s)",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                        // The recipe button appears only when the RECIPES capability is on and the
                        // item is PREPARED, PRODUCED or SERVICE.
                        if (snapshot.capabilities.contains(BusinessCapability.RECIPES) && item.type in setOf(
                                ItemType.PREPARED,
                                ItemType.PRODUCED,
                                ItemType.SERVICE
                            )
                        ) IconButton({ recipeItem = item }) { HugeText("♜") }
                    }
                }
            }
        }
        SectionTitle("Kardex reciente")
        // At most the first 30 movements are shown, in the order the snapshot holds them.
        if (snapshot.inventoryMovements.isEmpty()) EmptyState(
            "Sin movimientos",
            "Cuando registres compras, ventas o producción habilitada, los movimientos de inventario aparecerán aquí."
        )
        snapshot.inventoryMovements.take(30).forEach { m ->
            ListItem(
                headlineContent = { Text(m.itemName, fontWeight = FontWeight.SemiBold) },
                supportingContent = {
                    val doc = listOfNotNull(m.documentType, m.documentNumber).filter { it.isNotBlank() }
                        .joinToString(" ")
                    Text(
                        listOf(m.reason, doc, m.supplierName.orEmpty()).filter { it.isNotBlank() }
                            .joinToString(" · ")
                    )
                },
                trailingContent = {
                    val n = if (m.quantityMicro > 0) "+${qty(m.quantityMicro)}" else qty(m.quantityMicro)
                    Text(
                        n,
                        color = if (m.quantityMicro >= 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                        fontWeight = FontWeight.Bold
                    )
                })
            HorizontalDivider()
        }; Spacer(Modifier.height(80.dp))
    }
    // The dialogs sit outside Page. A save first calls the parent callback and then clears the
    // flag that keeps the dialog open.
    if (add) AddItemDialog(snapshot, { add = false }) { onAdd(it); add = false }
    // Passes the edited item's id together with the new recipe lines.
    recipeItem?.let {
        RecipeEditorDialog(
            it,
            snapshot,
            { recipeItem = null }) { l -> onRecipe(it.id, l); recipeItem = null }
    }
}

@Composable
private fun AddItemDialog(
    snapshot: AppSnapshot,
    onDismiss: () -> Unit,
    onSave: (ItemInput) -> Unit
) {
    // Recomputed on every recomposition of the dialog.
    val types = allowedTypes(snapshot)
    var name by remember { mutableStateOf("") };
    // Starts on the first allowed type, or MERCHANDISE when there are none. remember has no key,
    // so the choice is kept even if the allowed types change while the dialog is open.
    var type by remember { mutableStateOf(types.firstOrNull() ?: ItemType.MERCHANDISE) }
    var unit by remember { mutableStateOf("unidad") };
    var price by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button({
                // A blank or unparseable price becomes 0 cents and is accepted. Only a blank name
                // or a parsed negative amount sets the error and stops the save.
                val p = parseMoneyCents(price) ?: 0
                if (name.isBlank() || p < 0) {
                    error = "Revisa nombre y precio."; return@Button
                }
                // The last argument is false only for SERVICE and PREPARED. This matches the
                // catalog cards, where untracked items show no stock line.
                onSave(
                    ItemInput(
                        name,
                        type,
                        unit,
                        p,
                        0,
                        0,
                        type !in setOf(ItemType.SERVICE, ItemType.PREPARED)
                    )
                )
            }) { Text("Guardar") }
        },
        dismissButton = { TextButton(onDismiss) { Text("Cancelar") } },
        title = { Text("Nuevo artículo") },
        text = {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 520.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                LabeledTextField("Nombre", name, { name = it })
                if (types.size > 1) SimpleDropdown(
                    "Qué es",
                    type,
                    types,
                    { itemTypeLabel(it) },
                    {
                        // Choosing SERVICE sets the unit to "servicio". Leaving SERVICE resets the
                        // unit to "unidad" only if it still reads "servicio", so a typed unit is
                        // kept. Example: kg, then SERVICE gives servicio, then INPUT gives unidad.
                        type = it; unit = if (it == ItemType.SERVICE) "servicio" else if (unit == "servicio") "unidad" else unit
                    })
                LabeledTextField(
                    "Unidad",
                    unit,
                    { unit = it },
                    placeholder = "Ej.: unidad, lb, kg, botella, porción"
                )
                MoneyInput("Precio de venta $", price, { price = it })
                Surface(
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.secondaryContainer
                ) {
                    Text(
                        "Se creará con existencia cero; registra una compra para darle ingreso.",
                        Modifier.padding(10.dp),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        })
}

@Composable
private fun RecipeEditorDialog(
    item: ItemRecord,
    snapshot: AppSnapshot,
    onDismiss: () -> Unit,
    onSave: (List<RecipeComponentInput>) -> Unit
) {
    // Components can be any other item that tracks stock and is not a service. Leaving out the
    // item itself keeps it from being its own component.
    val components =
        snapshot.items.filter { it.id != item.id && it.type != ItemType.SERVICE && it.trackStock }
    // Existing recipe quantities are turned back into text with qty, keyed by component id, to
    // fill the fields.
    val existing =
        snapshot.recipes.filter { it.productItemId == item.id }.associate { it.componentItemId to qty(it.quantityMicroPerUnit) }
    // The map is keyed on item.id, so it is filled once per item and keeps edits across
    // recompositions. Changes to snapshot.recipes while the dialog is open do not refill it.
    val values = remember(item.id) { mutableStateMapOf<String, String>().apply { putAll(existing) } }
    var error by remember { mutableStateOf<String?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss, title = { Text("Receta · ${item.name}") }, confirmButton = {
            Button({
                // Reads only the components listed now. Blank, unparseable and non-positive
                // entries are skipped without an error: "0" and "abc" are ignored, while a valid
                // positive entry becomes a RecipeComponentInput with the value from
                // parseQuantityMicro.
                val lines = components.mapNotNull { item ->
                    values[item.id]?.takeIf { it.isNotBlank() }?.let {
                        parseQuantityMicro(it)?.takeIf { q -> q > 0 }
                            ?.let { q -> RecipeComponentInput(item.id, q) }
                    }
                }
                // At least one valid line is required, otherwise the error shows and nothing is
                // saved. The saved list holds only the components that have a valid quantity.
                if (lines.isEmpty()) error =
                    "Agrega al menos un componente con cantidad válida." else onSave(lines)
            }) { Text("Guardar receta") }
        }, dismissButton = { TextButton(onDismiss) { Text("Cancelar") } }, text = {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 540.dp)
            ) {
                Text(
                    "Indica cuánto consume una unidad. Los componentes deben tener existencia ingresada por compra.",
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(8.dp))
                // With no eligible components, no line can be built, so Guardar receta always ends
                // with the error.
                if (components.isEmpty()) Text("Primero crea e ingresa los insumos que forman parte de esta receta.")
                components.forEach { c ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(c.name); Text(
                            c.unitName,
                            style = MaterialTheme.typography.labelSmall
                        )
                        }
                        // Each keystroke stores the raw text in the map, and parsing waits until
                        // save.
                        OutlinedTextField(
                            values[c.id].orEmpty(),
                            { values[c.id] = it },
                            Modifier.width(130.dp),
                            label = { Text("Cantidad") },
                            singleLine = true
                        )
                    }
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        })
}
