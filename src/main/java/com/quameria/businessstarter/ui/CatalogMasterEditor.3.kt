package com.quameria.businessstarter.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.food.FoodContext
import com.quameria.businessstarter.food.FoodProduct
import com.quameria.businessstarter.food.FoodRecipe
import com.quameria.businessstarter.food.FoodStockMode
import org.json.JSONObject

// Label of the editor's save button.
@Composable
private fun saveButtonLabel(
    original: FoodProduct?,
    entity: String,
    busyState: MutableState<Boolean>,
    savedIdState: MutableState<String>,
    scope: RowScope
) {
    // Precedence: busy first, then a non-blank saved id means the product was saved and only the
    // photo step is left to retry, then create versus save.
    Text(
        if (busyState.value) "Guardando…" else if (savedIdState.value.isNotBlank()) "Reintentar foto" else if (original == null) "Crear $entity" else "Guardar cambios",
        textAlign = TextAlign.Center
    )
}

// Body of the food product editor modal: photo, identification, configuration, stock,
// cost, tracking and attribute sections.
@Composable
fun ColumnScope.FoodProductEditorContent(
    production: Boolean,
    nameState: MutableState<String>,
    original: FoodProduct?,
    eanState: MutableState<String>,
    ctx: FoodContext,
    natureEditable: Boolean,
    entity: String,
    allowed: List<String>,
    natureState: MutableState<String>,
    modeState: MutableState<String>,
    unitEditable: Boolean,
    unitState: MutableState<String>,
    decimalsState: MutableState<Int>,
    categoryState: MutableState<String>,
    priceState: MutableState<String>,
    fallbackState: MutableState<String>,
    recipeState: MutableState<String>,
    costEditable: Boolean,
    costState: MutableState<String>,
    master: JSONObject,
    trackingState: MutableState<String>,
    expiryState: MutableState<Boolean>,
    warningState: MutableState<String>,
    minimumState: MutableState<String>,
    selectionsState: MutableState<String>,
    onSubmit: (Any?, Any?, Any?) -> Unit,
    descriptionState: MutableState<String>,
    notesState: MutableState<String>,
    attributeNameState: MutableState<String>,
    attributeValueState: MutableState<String>,
    attrsState: MutableState<String>,
    photoState: MutableState<String>,
    photoOptionsState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    useEanState: MutableState<Boolean>,
    proceduralState: MutableState<Boolean>,
    estimatedState: MutableState<String>,
    costHelpState: MutableState<Boolean>,
    costUpgradeState: MutableState<Boolean>,
    activeState: MutableState<Boolean>,
    deletingState: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        InventoryPhoto(
            photoState.value,
            Modifier
                .fillMaxWidth()
                .height(120.dp),
            true
        )
        // Disabled while busy so photo options cannot open during a save.
        OutlinedButton(
            onClick = { photoOptionsState.value = true },
            enabled = !busyState.value,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = VWine),
            border = BorderStroke(1.dp, VWine)
        ) {
            Icon(Icons.Outlined.PhotoCamera, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text(if (photoState.value.isBlank()) "Agregar foto" else "Cambiar foto")
        }
    }
    Text("Identificación", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    LabeledTextField(
        if (production) "Nombre del producto" else "Nombre del ítem",
        nameState.value,
        { nameState.value = it }
    )
    // An existing item's SKU is read-only; a blank SKU is shown as pending.
    if (original != null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("SKU", color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(
                    original.sku.ifBlank { "Pendiente de asignar" },
                    fontWeight = FontWeight.SemiBold
                )
            }
            Icon(
                Icons.Outlined.Lock,
                contentDescription = "SKU protegido",
                tint = MaterialTheme.colorScheme.outline
            )
        }
    } else {
        if (!production) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = useEanState.value,
                    onCheckedChange = { useEanState.value = it },
                    modifier = Modifier.testTag("catalog.ean")
                )
                Text("Usar EAN como SKU")
            }
        }
        // Also read when production hides the checkbox, so there its initial value decides whether
        // the EAN field appears.
        if (useEanState.value) {
            OutlinedTextField(
                value = eanState.value,
                onValueChange = { eanState.value = it.filter(Char::isDigit).take(14) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("EAN") },
                isError = eanState.value.isNotBlank() && !validCatalogEan(
                    eanState.value
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
        } else {
            if (ctx.automationEnabled) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = proceduralState.value,
                        onCheckedChange = { proceduralState.value = it }
                    )
                    Text("Usar SKU procedimental")
                }
            }
            // Reads proceduralState even when the checkbox is hidden for lack of automation.
            Text(
                if (proceduralState.value) "SKU según la clasificación de Impulsa." else "Se asignará un SKU corto automáticamente.",
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
    Text("Configuración", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    if (natureEditable) {
        SimpleDropdown(
            "Tipo de $entity",
            natureState.value,
            allowed,
            ::catalogNature,
            {
                natureState.value = it
                // Maps nature to a default stock mode: INGREDIENT or RESALE gives RESALE,
                // PREPARATION gives MANUAL_FINISHED, anything else gives NO_STOCK.
                modeState.value =
                    if (it !in
                        setOf(
                            "INGREDIENT",
                            "RESALE"
                        )
                    ) if (it == "PREPARATION") "MANUAL_FINISHED" else "NO_STOCK" else "RESALE"
            }
        )
    } else {
        // The nature is shown locked when natureEditable is false.
        CatalogAttributeRow(
            "Tipo 🔒",
            catalogNature(
                natureState.value
            )
        )
    }
    if (unitEditable) {
        val units = listOf(
            "unidad",
            "lb",
            "kg",
            "g",
            "l",
            "ml",
            "onza",
            "plato",
            "vaso"
        )
        SimpleDropdown(
            "Unidad base",
            unitState.value,
            units,
            ::foodUnitLabel,
            {
                unitState.value = it
                // Countable units get whole quantities and the rest get 3 decimals, so "plato"
                // gives 0 and "kg" gives 3.
                decimalsState.value =
                    if (it in
                        setOf(
                            "unidad",
                            "plato",
                            "vaso"
                        )
                    ) 0 else 3
            }
        )
    } else {
        // Locked unit keeps its current value and decimals.
        CatalogAttributeRow(
            "Unidad base 🔒",
            foodUnitLabel(unitState.value)
        )
        Text(
            "La unidad se conserva por la identidad o actividad del ítem.",
            style = MaterialTheme.typography.bodySmall
        )
    }
    // The counter category applies only outside production.
    if (!production) {
        LabeledTextField(
            "Categoría del mostrador",
            categoryState.value,
            { categoryState.value = it }
        )
    }
    // INGREDIENT and PREPARATION carry no sale price; every other nature shows the price field.
    if (natureState.value !in
        setOf(
            "INGREDIENT",
            "PREPARATION"
        )
    ) {
        FoodMoney(
            "Precio de venta",
            priceState.value,
            { priceState.value = it })
    } else {
        Text(
            "Los ingredientes y las preparaciones base no llevan precio de venta.",
            style = MaterialTheme.typography.bodySmall
        )
    }
    if (production) {
        Text("¿Cómo se maneja?", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        // RESALE is never offered here; a PREPARATION may only be handled as MANUAL_FINISHED or
        // BATCH_FINISHED.
        FoodStockMode.entries.filter { mode -> mode != FoodStockMode.RESALE && (natureState.value != "PREPARATION" || mode in setOf(FoodStockMode.MANUAL_FINISHED, FoodStockMode.BATCH_FINISHED)) }
            .forEach { mode ->
                Surface(
                    // Automated modes can only be chosen while automation is enabled.
                    onClick = { if (!mode.automated || ctx.automationEnabled) modeState.value = mode.name },
                    shape = RoundedCornerShape(16.dp),
                    color = Color(if (modeState.value == mode.name) 0xFFF6E9EF else 0xFFF7F8FA)
                ) {
                    Column(
                        Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(mode.title, fontWeight = FontWeight.Bold)
                    }
                }
            }
        // FoodStockMode.valueOf throws IllegalArgumentException for a name that is not an entry,
        // so modeState must always hold an entry name, including the values written by the nature
        // dropdown.
        if (FoodStockMode.valueOf(modeState.value).automated) {
            // After leaving automation the item falls back to NO_STOCK or MANUAL_FINISHED.
            val fallbackField = fallbackState.value
            SimpleDropdown(
                "Al volver a Free",
                fallbackField,
                listOf("NO_STOCK", "MANUAL_FINISHED"),
                { FoodStockMode.valueOf(it).title },
                { fallbackState.value = it }
            )
            // Only published recipes, in either status spelling, whose productItemId equals the
            // edited item's id; with no original the id compared is null.
            val compatibleRecipes =
                ctx.recipes.filter { it.status in setOf("PUBLISHED", "PUBLICADA") && it.productItemId == original?.id }
            val recipeField = recipeState.value
            SimpleDropdown(
                "Receta publicada",
                recipeField,
                listOf("") + compatibleRecipes.map(FoodRecipe::id),
                { id -> compatibleRecipes.firstOrNull { it.id == id }?.name ?: "Vincular después" },
                { recipeState.value = it }
            )
        }
    }
    // Estimated cost is typed by hand only for production FINISHED items without stock, and only
    // with the viewCost permission.
    if (production && natureState.value == "FINISHED" && modeState.value == "NO_STOCK" && ctx.permits("viewCost")
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier
                .weight(1f)
                .testTag("catalog.foodCost")) {
                FoodMoney(
                    "Costo estimado",
                    estimatedState.value,
                    { estimatedState.value = it })
            }
            IconButton(onClick = { costHelpState.value = true }) { Icon(Icons.Outlined.Info, contentDescription = "Entender") }
        }
        // Without automation an upgrade prompt is offered instead of automatic real cost.
        if (!ctx.automationEnabled) {
            OutlinedButton(
                onClick = { costUpgradeState.value = true },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = VWine),
                border = BorderStroke(1.dp, Color(0xFFD4AF37))
            ) {
                Text("Obtener costo real automático")
            }
        }
    }
    // Costing, expiry, tracking and precision apply to every non-production item, but to
    // production items only in the finished-stock modes.
    if (!production || modeState.value in
        setOf(
            "MANUAL_FINISHED",
            "BATCH_FINISHED"
        )
    ) {
        if (costEditable) {
            val costField = costState.value
            val costOptions =
                if (ctx.automationEnabled) listOf("AVERAGE", "FIFO", "SPECIFIC") else listOf("AVERAGE")
            SimpleDropdown(
                "Método de costeo",
                costField,
                costOptions,
                ::costMethodLabel,
                { value ->
                    if (original == null || value == (master.optString(
                            "costMethod"
                        ).ifBlank { "AVERAGE" })
                    ) {
                        // Reached only for a new item, or when the pick equals the stored
                        // costMethod (blank counts as AVERAGE); any other pick on an existing item
                        // leaves costState unchanged.
                        costState.value = value
                        // Leaving SPECIFIC turns expiry off and resets PERISHABLE or LOT_SERIAL
                        // tracking to NONE, the reverse of the rule at the tracking dropdown that
                        // those trackings force expiry on.
                        if (value != "SPECIFIC") {
                            expiryState.value = false
                            if (trackingState.value in
                                setOf(
                                    "PERISHABLE",
                                    "LOT_SERIAL"
                                )
                            ) {
                                trackingState.value = "NONE"
                            }
                        }
                    }
                }
            )
        } else {
            CatalogAttributeRow(
                "Método de costeo 🔒",
                costMethodLabel(costState.value)
            )
            Text(
                if (master.optBoolean("hasActivity")) "El método se conserva desde la primera actividad." else "Cambiar el método de costeo requiere Impulsa.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Tiene fecha de vencimiento", modifier = Modifier.weight(1f))
            Switch(
                checked = expiryState.value,
                onCheckedChange = { expiryState.value = it },
                modifier = Modifier.testTag(
                    "catalog.expiry"
                )
            )
        }
        if (expiryState.value) {
            OutlinedTextField(
                value = warningState.value,
                onValueChange = {
                    warningState.value = it.filter(Char::isDigit)
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Días de aviso") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true
            )
            Text(
                "Las nuevas recepciones pedirán lote y fecha. Las existencias anteriores conservan la información registrada.",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // New items can always pick tracking; existing ones only when master allows
        // canChangeTracking.
        if (original != null && !master.optBoolean("canChangeTracking")) CatalogAttributeRow(
            "Seguimiento 🔒",
            catalogTracking(trackingState.value)
        )
        else {
            // Without automation only NONE and PERISHABLE are offered.
            val trackingOptions = if (ctx.automationEnabled) listOf("NONE", "LOT", "PERISHABLE", "SERIAL", "LOT_SERIAL") else listOf("NONE", "PERISHABLE")
            SimpleDropdown(
                "Seguimiento",
                trackingState.value,
                trackingOptions,
                ::catalogTracking,
                {
                    trackingState.value = it
                    // Perishable tracking always needs an expiry date.
                    if (it in setOf("PERISHABLE", "LOT_SERIAL")) expiryState.value = true
                })
        }
        // Same lock rule as tracking, driven by canChangePrecision.
        if (original != null && !master.optBoolean("canChangePrecision")) CatalogAttributeRow(
            "Decimales de cantidad 🔒",
            decimalsState.value.toString()
        )
        else SimpleDropdown(
            "Decimales de cantidad",
            decimalsState.value,
            listOf(0, 3),
            { value -> if (value == 0) "Enteros" else "Hasta 3 decimales" },
            { decimalsState.value = it })
        if (!production) FoodDecimal(
            "Stock mínimo (opcional)",
            minimumState.value,
            { minimumState.value = it })
    }
    // A missing catalogOptions object is treated as an empty one.
    val catalogOptions = ctx.raw.optJSONObject("catalogOptions") ?: JSONObject()
    CatalogBusinessFields(
        catalogOptions,
        production,
        JSONObject(selectionsState.value),
        { selectionsState.value = it.toString() },
        onSubmit
    )
    OutlinedTextField(
        value = descriptionState.value,
        onValueChange = { descriptionState.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Descripción") },
        minLines = 2)
    OutlinedTextField(
        value = notesState.value,
        onValueChange = { notesState.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Notas internas") },
        minLines = 2)
    Text("Atributos adicionales", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
    Text(
        if (production) "Ingredientes destacados, indicaciones o datos de la preparación." else "Contenido neto u otros datos del ítem.",
        style = MaterialTheme.typography.bodySmall
    )
    // attrsState holds JSON object text. Each edit or removal reparses the current state and
    // writes the whole string back, so `attributes` is only read for this composition.
    val attributes = JSONObject(attrsState.value)
    attributes.keys().asSequence().toList().forEach { key ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = attributes.optString(key),
                onValueChange = {
                    attrsState.value =
                        JSONObject(attrsState.value).put(
                            key,
                            it
                        ).toString()
                },
                modifier = Modifier.weight(1f),
                label = { Text(key) }
            )
            IconButton(
                onClick = {
                    attrsState.value =
                        JSONObject(attrsState.value).apply { remove(key) }.toString()
                }
            ) { Icon(Icons.Outlined.DeleteOutline, contentDescription = "Quitar $key") }
        }
    }
    LabeledTextField(
        "Nombre del atributo",
        attributeNameState.value,
        { attributeNameState.value = it }
    )
    LabeledTextField(
        "Valor del atributo",
        attributeValueState.value,
        { attributeValueState.value = it }
    )
    TextButton(
        onClick = {
            if (attributeNameState.value.isNotBlank()) {
                // Name and value are trimmed; reusing an existing name replaces its value, because
                // put overwrites the key.
                attrsState.value =
                    JSONObject(attrsState.value).put(
                        attributeNameState.value.trim(),
                        attributeValueState.value.trim()
                    ).toString()
                attributeNameState.value = ""
                attributeValueState.value = ""
            }
        },
        enabled = attributeNameState.value.isNotBlank()
    ) { Text("Agregar atributo") }
    // && binds tighter than ||, so a new item uses catalogOptions.canChangeState and an existing
    // one uses master.canChangeState; a missing catalogOptions locks the switch for new items.
    if (original == null && ctx.raw.optJSONObject("catalogOptions")?.optBoolean(
            "canChangeState"
        ) == true || original != null && master.optBoolean("canChangeState")
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Activo", modifier = Modifier.weight(1f))
            Switch(
                checked = activeState.value,
                onCheckedChange = { activeState.value = it })
        }
    } else CatalogAttributeRow(
        "Estado 🔒",
        if (activeState.value) "Activo" else "Inactivo"
    )
    // Shown only for existing items with the catalogDelete permission. The button is also disabled
    // while busy or when master does not allow canDelete.
    if (original != null && ctx.permits("catalogDelete")) {
        HorizontalDivider()
        OutlinedButton(
            onClick = { deletingState.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = master.optBoolean("canDelete") && !busyState.value,
            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)
        ) {
            Icon(Icons.Outlined.DeleteOutline, contentDescription = null)
            Spacer(Modifier.width(8.dp))
            Text("Eliminar $entity")
        }
        // Explains the disabled button; busy alone shows no text.
        if (!master.optBoolean("canDelete")) Text(
            "Tiene actividad o vínculos que deben conservarse.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
