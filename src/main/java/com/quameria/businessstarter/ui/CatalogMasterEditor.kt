/*
 * Builds the food catalog's product editor in Compose. FoodProductEditor creates every piece of
 * form state with remember and hands the same MutableState objects to two places:
 * FoodProductEditorContent, which renders and edits them, and FoodProductActionButtons, which
 * renders the footer. Pressing save runs foodProductEditorSave, which validates the state,
 * assembles a JSON body and submits it through onSubmit as "food.product.save". A success
 * continues in photoSave, which records the saved id and, when a new photo was picked, attaches it
 * through onInventory before calling onSaved and onDismiss. busy is raised while a request is in
 * flight and disables the buttons, and error holds the message shown above them.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.quameria.businessstarter.food.FoodQuantity
import com.quameria.businessstarter.food.FoodRecipe
import com.quameria.businessstarter.food.FoodState
import com.quameria.businessstarter.food.FoodStockMode
import com.quameria.businessstarter.inventory.InventoryAction
import org.json.JSONObject

// Save routine of the food product editor: it checks the form, builds the request body,
// submits it, and reports errors or hands the result to the photo step.
private fun foodProductEditorSave(ctx: FoodContext, allowed: List<String>, production: Boolean, original: FoodProduct?, master: JSONObject, onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit, savedId: MutableState<String>, existingPhoto: String, onSaved: (String) -> Unit, onDismiss: () -> Unit, onInventory: (InventoryAction, (Result<String>) -> Unit) -> Unit, photoRequest: String, photo: MutableState<String>, busy: MutableState<Boolean>, entity: String, error: MutableState<String?>, name: MutableState<String>, nature: MutableState<String>, mode: MutableState<String>, attributeName: MutableState<String>, attributeValue: MutableState<String>, fields: MutableState<String>, selections: MutableState<String>, tracking: MutableState<String>, decimals: MutableState<Int>, active: MutableState<Boolean>, unit: MutableState<String>, fallback: MutableState<String>, category: MutableState<String>, cost: MutableState<String>, expiry: MutableState<Boolean>, warning: MutableState<String>, description: MutableState<String>, notes: MutableState<String>, attrs: MutableState<String>, minimum: MutableState<String>, price: MutableState<String>, estimated: MutableState<String>, useEan: MutableState<Boolean>, ean: MutableState<String>, procedural: MutableState<Boolean>, recipe: MutableState<String>) {
    // Once an earlier submit succeeded, savedId holds the item id. Pressing save again then skips
    // validation and the catalog request and only retries the photo attach, so the form is not
    // resubmitted from this path.
    if (getSavedId(savedId).isNotBlank()) { photoSave(existingPhoto, onSaved, onDismiss, onInventory, photoRequest, savedId, photo, busy, entity, error, getSavedId(savedId)); return }
    // Each check below throws on bad input: check, require, checkNotNull and error raise
    // IllegalStateException or IllegalArgumentException, and JSONObject parsing throws
    // JSONException. The catch at the end shows the exception message as the error line. busy is
    // raised only after all checks pass.
    try {
        // The permission is checked here as well, even though the save button is already disabled
        // without it.
        check(ctx.permits("catalog")) { "No tienes permiso para editar el catálogo." }
        require(getName(name).isNotBlank()) { "Escribe el nombre." }
        // FoodStockMode.valueOf throws for a mode string that is not an entry name, and the catch
        // reports that message. An automated mode is accepted only while ctx.automationEnabled,
        // the same rule the mode pickers apply.
        val selectedNature = getNature(nature); require(selectedNature in allowed) { "Revisa el tipo." }; require(!FoodStockMode.valueOf(getMode(mode)).automated || ctx.automationEnabled) { "La automatización requiere Impulsa activo." }
        // A half-typed attribute in the name or value box blocks saving. The user must press
        // Agregar atributo or clear both boxes, so a pending attribute is never dropped without
        // notice.
        require(getAttributeName(attributeName).isBlank() && getAttributeValue(attributeValue).isBlank()) { "Agrega o limpia el atributo pendiente antes de guardar." }
        // fields starts as "{}" in FoodProductEditor and becomes the base of the body. selections
        // is the JSON string written back by CatalogBusinessFields.
        val values = JSONObject(getFields(fields)); val editableSelections = JSONObject(getSelections(selections))
        val schemaRoot = ctx.raw.optJSONObject("catalogOptions")
        // Production editors read the productAttributes schema and others read itemAttributes. A
        // missing catalogOptions object or schema yields an empty list.
        val fieldRows = schemaRoot?.optJSONObject(if (production) "productAttributes" else "itemAttributes")?.let { schema -> objectRows(schema, "fields") }.orEmpty()
        // Every schema field needs a selection; an empty schema asks for none.
        val hasRequiredSelections = fieldRows.all { editableSelections.optString(it.optString("id")).isNotBlank() }
        // Example: schema fields with ids a and b against selections {"a":"x"} fail, because
        // optString reads the missing b as an empty string.
        require(hasRequiredSelections) { "Completa los atributos; selecciona N/A cuando no aplique." }
        // The body is a copy of values, so every key put below overwrites a same-named key from
        // fields. stockMode is sent as RESALE for INGREDIENT and RESALE whatever mode holds.
        // expiryWarningDays must parse to an int in 0..3650 even when expiry is off: "45" passes,
        // while "" or "4000" stops the save through error(). A blank minimum is sent as JSON null.
        val body = JSONObject(values.toString()).put("attributeSchemaVersion", 2)
            .put("catalogSelections", JSONObject(getSelections(selections)))
            .put("tracking", getTracking(tracking)).put("quantityDecimals", getDecimals(decimals)).put("active", getActive(active))
            .put("name", getName(name).trim()).put("nature", getNature(nature)).put("unit", getUnit(unit))
            .put("stockMode", if (selectedNature in setOf("INGREDIENT", "RESALE")) "RESALE" else getMode(mode)).put("freeFallbackMode", getFallback(fallback)).put("category", getCategory(category)).put("costMethod", getCost(cost))
            .put("expiryRequired", getExpiry(expiry)).put("expiryWarningDays", getWarning(warning).toIntOrNull()?.takeIf { it in 0..3650 } ?: error("Escribe un aviso entre 0 y 3650 días.")).put("description", getDescription(description)).put("notes", getNotes(notes)).put("attributes", JSONObject(getAttrs(attrs)))
            .put("minimumQuantity", if (getMinimum(minimum).isBlank()) JSONObject.NULL else FoodQuantity.decimal(getMinimum(minimum), true))
        // Price is required for every nature except INGREDIENT and PREPARATION. This check runs
        // after the body is built, so an invalid warning or minimum is reported before a missing
        // price.
        if (getNature(nature) !in setOf("INGREDIENT", "PREPARATION")) require(getPrice(price).isNotBlank()) { "Escribe el precio de venta." }
        // Same condition that shows the Costo estimado field, so an estimate is only sent when the
        // user could see and edit it.
        if (production && getNature(nature) == "FINISHED" && getMode(mode) == "NO_STOCK" && ctx.permits("viewCost")) {
            // A blank estimate stays null and is sent as JSON null. Otherwise parseMoneyCents must
            // return a value, or the save stops with the message below.
            val cents = getEstimated(estimated).takeIf { it.isNotBlank() }?.let { checkNotNull(parseMoneyCents(getEstimated(estimated))) { "Escribe un costo estimado válido." } }
            require(cents == null || cents >= 0L) { "El costo no puede ser negativo." }; body.put("estimatedFoodCostCents", cents ?: JSONObject.NULL)
        }
        // Only reached with a non-blank price, since a blank one was rejected above. Example: a
        // price that parses to 0 cents fails the positive check, and one that parses to 1250 is
        // sent as priceCents 1250.
        if (getNature(nature) !in setOf("INGREDIENT", "PREPARATION") && getPrice(price).isNotBlank()) {
            val cents = checkNotNull(parseMoneyCents(getPrice(price))) { "Escribe un precio válido." }
            require(cents > 0L) { "El precio debe ser mayor que cero." }
            body.put("priceCents", cents)
        }
        // For a new item with EAN enabled, the code must pass validCatalogEan, the same check that
        // marks the EAN field as an error.
        if (original == null) require(!getUseEan(useEan) || validCatalogEan(getEan(ean))) { "Revisa el EAN y su dígito verificador." }
        // New items send barcode (empty when EAN is off) and skuMode. skuMode is PROCEDURAL only
        // when procedural is checked and EAN is off, otherwise LOCAL. Existing items send itemId
        // and expectedVersion instead, plus expectedIdentityVersion when the catalog record
        // carries identityVersion.
        if (original == null) body.put("barcode", if (getUseEan(useEan)) getEan(ean) else "").put("skuMode", if (getProcedural(procedural) && !getUseEan(useEan)) "PROCEDURAL" else "LOCAL")
        else { body.put("itemId", original.id).put("expectedVersion", original.version); if (master.has("identityVersion")) body.put("expectedIdentityVersion", master.getLong("identityVersion")) }
        // A blank recipe is omitted rather than sent empty. busy goes up and the old error is
        // cleared only here, just before the request.
        if (getRecipe(recipe).isNotBlank()) body.put("recipeId", getRecipe(recipe)); setBusy(busy, true); setError(error, null)
        // On success the returned id goes to photoSave, which decides when busy drops. On failure
        // busy drops and the failure message is shown; savedId is still blank, so the next press
        // resubmits the whole form.
        onSubmit("food.product.save", body) { result ->
            result.onSuccess { id -> photoSave(existingPhoto, onSaved, onDismiss, onInventory, photoRequest, savedId, photo, busy, entity, error, id) }
                .onFailure { failure -> setBusy(busy, false); setError(error, failure.message) }
        }
    } catch (e: Exception) { setError(error, e.message) }
}

/**
 * Footer of the editor: the error text, an optional ingredient-count action, and the Cancelar and
 * save pair. It holds no state of its own. It reads and writes the MutableState objects created by
 * FoodProductEditor and forwards all of them to foodProductEditorSave.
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
    savedId: MutableState<String>,
    photo: MutableState<String>,
    existingPhoto: String,
    onSaved: (String) -> Unit,
    onInventory: (InventoryAction, (Result<String>) -> Unit) -> Unit,
    photoRequest: String,
    entity: String,
    name: MutableState<String>,
    allowed: List<String>,
    nature: MutableState<String>,
    attributeName: MutableState<String>,
    attributeValue: MutableState<String>,
    fields: MutableState<String>,
    selections: MutableState<String>,
    production: Boolean,
    tracking: MutableState<String>,
    decimals: MutableState<Int>,
    active: MutableState<Boolean>,
    unit: MutableState<String>,
    fallback: MutableState<String>,
    category: MutableState<String>,
    cost: MutableState<String>,
    expiry: MutableState<Boolean>,
    warning: MutableState<String>,
    description: MutableState<String>,
    notes: MutableState<String>,
    attrs: MutableState<String>,
    minimum: MutableState<String>,
    price: MutableState<String>,
    estimated: MutableState<String>,
    useEan: MutableState<Boolean>,
    ean: MutableState<String>,
    procedural: MutableState<Boolean>,
    master: JSONObject,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // error is null when there is nothing to show; foodProductEditorSave clears it when a
        // request starts.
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
            // The button only raises startRecipeCount, and FoodProductEditor reacts by clearing
            // the flag and calling onRefresh. It stays disabled while busy or until foodState
            // carries an inventoryContext.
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

        // IntrinsicSize.Min combined with fillMaxHeight on both buttons gives them the same height
        // when one label wraps to two lines.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cancel is disabled while busy, so the modal cannot be closed by this button during a
            // submit or a photo upload.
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
            // The states are passed positionally, in the order of foodProductEditorSave's
            // parameter list. Many neighbours share the type MutableState<String>, so swapping two
            // of them would still compile but save the wrong fields.
            Button(
                onClick = {
                    foodProductEditorSave(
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
                // The label follows busy, savedId and original, so after a failed photo attach it
                // reads Reintentar foto.
                saveButtonLabel(original, entity, busy, savedId, this)
            }
        }
    }
}

// Label of the editor's save button.
@Composable
private fun saveButtonLabel(
    original: FoodProduct?,
    entity: String,
    busyState: MutableState<Boolean>,
    savedIdState: MutableState<String>,
    scope: RowScope
) {
    // Priority is busy first, then a saved id, then new versus edit. Example: original null, not
    // busy and savedId blank, with entity producto, gives "Crear producto".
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
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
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
    // Shows a preview of photoState. The button only raises photoOptionsState and is disabled
    // while busy; its label depends on whether a photo path is already set.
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
    // Existing items show their SKU read-only, with a pending text when sku is blank. New items
    // choose how the SKU is formed, which save sends as barcode and skuMode.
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
        // The EAN option is shown only outside production editors. In production useEan keeps its
        // initial false, so save sends an empty barcode.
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
            // The procedural checkbox appears only with automation enabled. The hint below still
            // follows proceduralState either way.
            if (ctx.automationEnabled) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = proceduralState.value,
                        onCheckedChange = { proceduralState.value = it }
                    )
                    Text("Usar SKU procedimental")
                }
            }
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
                // Changing nature also resets the stock mode: INGREDIENT or RESALE become RESALE,
                // PREPARATION becomes MANUAL_FINISHED, and anything else becomes NO_STOCK. This is
                // the mapping FoodProductEditor uses for the first mode, and each result is a mode
                // the mode list offers for that nature, or RESALE, which save sends anyway.
                natureState.value = it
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
        // A locked nature is shown as text, with catalogNature supplying its label.
        CatalogAttributeRow(
            "Tipo 🔒",
            catalogNature(
                natureState.value
            )
        )
    }
    if (unitEditable) {
        // Unit codes stored in unitState; foodUnitLabel supplies the visible text.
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
                // Picking a unit resets decimals. The count units unidad, plato and vaso get 0,
                // and every other unit gets 3. Example: kg gives 3 and vaso gives 0.
                unitState.value = it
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
        // A locked unit is shown as text with a note; the stored code is still sent on save.
        CatalogAttributeRow(
            "Unidad base 🔒",
            foodUnitLabel(unitState.value)
        )
        Text(
            "La unidad se conserva por la identidad o actividad del ítem.",
            style = MaterialTheme.typography.bodySmall
        )
    }
    // Category is editable only outside production. Production editors still send its initial
    // value in the body.
    if (!production) {
        LabeledTextField(
            "Categoría del mostrador",
            categoryState.value,
            { categoryState.value = it }
        )
    }
    // Shows a price field only for natures that save requires a price for; INGREDIENT and
    // PREPARATION get an explanatory note instead.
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
        // RESALE is never listed, and PREPARATION lists only MANUAL_FINISHED and BATCH_FINISHED.
        // Example: FINISHED lists every other entry. The background colour marks the selected
        // mode.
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
        // The fallback and recipe pickers appear only for an automated mode. The fallback offers
        // NO_STOCK and MANUAL_FINISHED, labelled by their FoodStockMode titles.
        if (FoodStockMode.valueOf(modeState.value).automated) {
            val fallbackField = fallbackState.value
            SimpleDropdown(
                "Al volver a Free",
                fallbackField,
                listOf("NO_STOCK", "MANUAL_FINISHED"),
                { FoodStockMode.valueOf(it).title },
                { fallbackState.value = it }
            )
            // Offers only published recipes, under either status spelling, whose productItemId
            // equals this product's id. For a new product the comparison is against null.
            val compatibleRecipes =
                ctx.recipes.filter { it.status in setOf("PUBLISHED", "PUBLICADA") && it.productItemId == original?.id }
            val recipeField = recipeState.value
            // The list starts with an empty entry labelled Vincular después. Choosing it leaves
            // recipe blank, and save then omits recipeId.
            SimpleDropdown(
                "Receta publicada",
                recipeField,
                listOf("") + compatibleRecipes.map(FoodRecipe::id),
                { id -> compatibleRecipes.firstOrNull { it.id == id }?.name ?: "Vincular después" },
                { recipeState.value = it }
            )
        }
    }
    // Shows the estimated cost only for production FINISHED products in NO_STOCK mode and only
    // with the viewCost permission. The info button raises costHelpState, which FoodProductEditor
    // shows as a dialog.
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
        // Without automation an extra button raises costUpgradeState, which FoodProductEditor
        // turns into the upgrade sheet.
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
    // Cost, expiry, tracking, precision and minimum settings are shown for non-production items
    // and for production products in MANUAL_FINISHED or BATCH_FINISHED. In other modes they are
    // hidden, but their current values are still sent on save.
    if (!production || modeState.value in
        setOf(
            "MANUAL_FINISHED",
            "BATCH_FINISHED"
        )
    ) {
        if (costEditable) {
            val costField = costState.value
            // Without automation only AVERAGE is offered, so a stored FIFO or SPECIFIC value would
            // not appear among the options.
            val costOptions =
                if (ctx.automationEnabled) listOf("AVERAGE", "FIFO", "SPECIFIC") else listOf("AVERAGE")
            SimpleDropdown(
                "Método de costeo",
                costField,
                costOptions,
                ::costMethodLabel,
                { value ->
                    if (original == null || master.optBoolean("canChangeCostMethod") || value == (master.optString(
                            "costMethod"
                        ).ifBlank { "AVERAGE" })
                    ) {
                        // Reached for a new item, when master allows canChangeCostMethod, or when
                        // the pick equals the stored costMethod (blank counts as AVERAGE).
                        // Tracking is re-derived from the cost method and the expiry flag, which
                        // keeps its current value.
                        onCostChanged(original, master, costState, expiryState, trackingState, value)
                    }
                }
            )
        } else {
            CatalogAttributeRow(
                "Método de costeo 🔒",
                costMethodLabel(costState.value)
            )
            // The locked reason depends on master.hasActivity.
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
            // The days input keeps digits only, so save sees either an empty string or a
            // non-negative number. The 0..3650 range is checked only at save.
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
        // Existing items show tracking read-only unless master.canChangeTracking; new items can
        // always choose.
        if (original != null && !master.optBoolean("canChangeTracking")) CatalogAttributeRow(
            "Seguimiento 🔒",
            catalogTracking(trackingState.value)
        )
        else {
            // LOT, SERIAL and LOT_SERIAL need automation; without it only NONE and PERISHABLE are
            // offered.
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
        // Precision is locked for existing items unless master.canChangePrecision. The choice is 0
        // or 3, the same values the unit picker sets.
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
        // Minimum stock is offered only outside production. Blank means none and is sent as JSON
        // null.
        if (!production) FoodDecimal(
            "Stock mínimo (opcional)",
            minimumState.value,
            { minimumState.value = it })
    }
    // A missing catalogOptions is replaced here by an empty object; save treats the same absence
    // as no required selections.
    val catalogOptions = ctx.raw.optJSONObject("catalogOptions") ?: JSONObject()
    // CatalogBusinessFields gets a freshly parsed copy of the selections and writes back by
    // replacing the whole JSON string. onSubmit is forwarded to it.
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
    // attrsState is reparsed on every recomposition, and its keys are copied into a list before
    // the rows are built.
    val attributes = JSONObject(attrsState.value)
    attributes.keys().asSequence().toList().forEach { key ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Each edit reparses attrsState and writes the key back, so the JSON string in
            // attrsState stays the only store of attribute values.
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
            // Removing a key rewrites attrsState without it, and the row disappears on the next
            // recomposition.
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
    // Adding trims both name and value and overwrites an existing key of the same name. Example:
    // name " Peso " and value "500 g" store "Peso":"500 g". Both boxes are then cleared, which the
    // save check requires.
    TextButton(
        onClick = {
            if (attributeNameState.value.isNotBlank()) {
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
    // one uses master.canChangeState. Otherwise the state is shown locked, and the current active
    // value is still sent.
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
    // Delete appears only for existing items with the catalogDelete permission. It is enabled only
    // when master.canDelete and not busy, and a click only raises deletingState.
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
        if (!master.optBoolean("canDelete")) Text(
            "Tiene actividad o vínculos que deben conservarse.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

// One selectable stock mode; automated modes can only be picked when automation is enabled.
@Composable
private fun FoodStockModeOption(
    option: FoodStockMode,
    ctx: FoodContext,
    modeState: MutableState<String>
) {
    Row(
        Modifier.fillMaxWidth().padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The radio is disabled for automated modes without automation, and its click is guarded
        // the same way, so modeState only ever receives a permitted mode.
        RadioButton(
            selected = getMode(modeState) == option.name,
            onClick = {
                if (!option.automated || ctx.automationEnabled) {
                    setMode(modeState, option.name)
                }
            },
            enabled = !option.automated || ctx.automationEnabled,
            colors =
                RadioButtonDefaults.colors(
                    selectedColor = VWine
                )
        )
        Column(Modifier.weight(1f)) {
            Text(
                option.title,
                fontWeight = FontWeight.SemiBold
            )
            Text(option.explanation, style = MaterialTheme.typography.bodySmall)
            // Explains why an automated option is disabled.
            if (option.automated && !ctx.automationEnabled) {
                Text("Disponible con Impulsa", color = VWine, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

// Writes one attribute into the JSON object held by this state.
private fun MutableState<String>.putAttribute(key: String, value: String) {
    // Reparses the stored JSON on each call, so a key that already exists is overwritten rather
    // than duplicated.
    val json = JSONObject(getAttrs(this))
    json.put(key, value)
    setAttrs(this, json.toString())
}

// Updates the cost mode and, when allowed, derives the tracking mode from it and the expiry flag.
private fun onCostChanged(
    original: FoodProduct?,
    defaults: JSONObject,
    costMode: MutableState<String>,
    itemHasExpiry: MutableState<Boolean>,
    tracking: MutableState<String>,
    value: String
) {
    // The cost method is always stored. Tracking is recomputed only for a new item or when
    // defaults allows canChangeTracking. SPECIFIC gives LOT_SERIAL with expiry and SERIAL without;
    // any other method gives PERISHABLE with expiry and NONE without. Example: FIFO with expiry
    // off gives NONE.
    setCost(costMode, value)
    if (original == null || defaults.optBoolean("canChangeTracking")) {
        setTracking(
            tracking,
            when (value) {
                "SPECIFIC" -> if (getExpiry(itemHasExpiry)) "LOT_SERIAL" else "SERIAL"
                else -> if (getExpiry(itemHasExpiry)) "PERISHABLE" else "NONE"
            }
        )
    }
}

// State accessors for the food product editor form fields.

private fun getEstimated(estimated: MutableState<String>): String = estimated.value

private fun setEstimated(estimated: MutableState<String>, value: String) { estimated.value = value }

private fun getCostHelp(costHelp: MutableState<Boolean>): Boolean = costHelp.value

private fun setCostHelp(costHelp: MutableState<Boolean>, value: Boolean) { costHelp.value = value }

private fun getCostUpgrade(costUpgrade: MutableState<Boolean>): Boolean = costUpgrade.value

private fun setCostUpgrade(costUpgrade: MutableState<Boolean>, value: Boolean) {
    costUpgrade.value = value
}

private fun getFields(fields: MutableState<String>): String = fields.value

private fun setFields(fields: MutableState<String>, value: String) {
    fields.value = value
}

private fun getSelections(selections: MutableState<String>): String = selections.value

private fun setSelections(selections: MutableState<String>, value: String) {
    selections.value = value
}

private fun getTracking(tracking: MutableState<String>): String =
    tracking.value

private fun setTracking(tracking: MutableState<String>, value: String) {
    tracking.value = value
}

private fun getDecimals(decimals: MutableState<Int>): Int = decimals.value

private fun setDecimals(decimals: MutableState<Int>, value: Int) { decimals.value = value }

private fun getActive(active: MutableState<Boolean>): Boolean = active.value

private fun setActive(active: MutableState<Boolean>, value: Boolean) { active.value = value }

private fun getName(name: MutableState<String>): String = name.value

private fun setName(name: MutableState<String>, value: String) { name.value = value }

private fun getNature(nature: MutableState<String>): String = nature.value

private fun setNature(nature: MutableState<String>, value: String) { nature.value = value }

private fun getUnit(unit: MutableState<String>): String = unit.value

private fun setUnit(unit: MutableState<String>, value: String) { unit.value = value }

private fun getPrice(price: MutableState<String>): String = price.value

private fun setPrice(price: MutableState<String>, value: String) { price.value = value }

private fun getCategory(category: MutableState<String>): String = category.value

private fun setCategory(category: MutableState<String>, value: String) { category.value = value }

private fun getMode(mode: MutableState<String>): String = mode.value

private fun setMode(mode: MutableState<String>, value: String) { mode.value = value }

private fun getFallback(fallback: MutableState<String>): String = fallback.value

private fun setFallback(fallback: MutableState<String>, value: String) { fallback.value = value }

private fun getRecipe(recipe: MutableState<String>): String = recipe.value

private fun setRecipe(recipe: MutableState<String>, value: String) { recipe.value = value }

private fun getCost(cost: MutableState<String>): String = cost.value

private fun setCost(cost: MutableState<String>, value: String) { cost.value = value }

private fun getExpiry(expiry: MutableState<Boolean>): Boolean = expiry.value

private fun setExpiry(expiry: MutableState<Boolean>, value: Boolean) { expiry.value = value }

private fun getWarning(warning: MutableState<String>): String = warning.value

private fun setWarning(warning: MutableState<String>, value: String) { warning.value = value }

private fun getMinimum(minimum: MutableState<String>): String = minimum.value

private fun setMinimum(minimum: MutableState<String>, value: String) { minimum.value = value }

private fun getDescription(description: MutableState<String>): String = description.value

private fun setDescription(description: MutableState<String>, value: String) { description.value = value }

private fun getNotes(notes: MutableState<String>): String = notes.value

private fun setNotes(notes: MutableState<String>, value: String) { notes.value = value }

private fun getAttrs(attrs: MutableState<String>): String = attrs.value

private fun setAttrs(attrs: MutableState<String>, value: String) { attrs.value = value }

private fun getAttributeName(attributeName: MutableState<String>): String = attributeName.value

private fun setAttributeName(attributeName: MutableState<String>, value: String) { attributeName.value = value }

private fun getAttributeValue(attributeValue: MutableState<String>): String = attributeValue.value

private fun setAttributeValue(attributeValue: MutableState<String>, value: String) { attributeValue.value = value }

private fun getEan(ean: MutableState<String>): String = ean.value

private fun setEan(ean: MutableState<String>, value: String) { ean.value = value }

private fun getUseEan(useEan: MutableState<Boolean>): Boolean = useEan.value

private fun setUseEan(useEan: MutableState<Boolean>, value: Boolean) {
    useEan.value = value
}

private fun getProcedural(procedural: MutableState<Boolean>): Boolean = procedural.value

private fun setProcedural(procedural: MutableState<Boolean>, value: Boolean) { procedural.value = value }

private fun getPhoto(photo: MutableState<String>): String = photo.value

private fun setPhoto(photo: MutableState<String>, value: String) { photo.value = value }

/**
 * A null value hides the error line in FoodProductActionButtons.
 */
private fun setError(error: MutableState<String?>, value: String?) { error.value = value }

private fun getStartRecipeCount(startRecipeCount: MutableState<Boolean>): Boolean =
    startRecipeCount.value

private fun setStartRecipeCount(startRecipeCount: MutableState<Boolean>, value: Boolean) {
    startRecipeCount.value = value
}

private fun getPhotoOptions(photoOptions: MutableState<Boolean>): Boolean = photoOptions.value

private fun setPhotoOptions(photoOptions: MutableState<Boolean>, value: Boolean) {
    photoOptions.value = value
}

private fun getBusy(busy: MutableState<Boolean>): Boolean = busy.value

/**
 * busy disables the footer buttons and the photo button, and it is passed to InventoryModal.
 */
private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun getError(error: MutableState<String?>): String? = error.value

/**
 * A non-blank value means the catalog save already succeeded; foodProductEditorSave and the save
 * label both branch on it.
 */
private fun getSavedId(savedId: MutableState<String>): String = savedId.value

private fun setSavedId(savedId: MutableState<String>, value: String) { savedId.value = value }

private fun getDeleting(deleting: MutableState<Boolean>): Boolean = deleting.value

private fun setDeleting(deleting: MutableState<Boolean>, value: Boolean) { deleting.value = value }

/** After the item is saved under [id], attaches a new photo (if one was picked and it differs
 *  from [existingPhoto]) before closing; on a failed attach the editor stays open with an error. */
private fun photoSave(
    existingPhoto: String?,
    onSaved: (String) -> Unit,
    onDismiss: () -> Unit,
    onInventory: (InventoryAction, (Result<String>) -> Unit) -> Unit,
    photoRequest: String,
    savedId: MutableState<String>,
    photo: MutableState<String>,
    busy: MutableState<Boolean>,
    entity: String,
    error: MutableState<String?>,
    id: String,
) {
    // savedId is set first, so a failed photo attach leaves the editor in the photo-retry state.
    setSavedId(savedId, id)
    // The attach runs only for a non-blank photo that differs from existingPhoto.
    // FoodProductEditor passes the stored photoPath, so an unchanged photo is not sent again.
    if (!getPhoto(photo).isBlank() && getPhoto(photo) != existingPhoto) {
        setBusy(busy, true)
        // photoRequest is remembered once per editor, so every attempt from this editor carries
        // the same value.
        onInventory(InventoryAction.Photo(id, getPhoto(photo), photoRequest)) { r ->
            setBusy(busy, false)
            // Reports the id through onSaved, then closes.
            r.onSuccess { onSaved(id); onDismiss() }
            // On failure busy is down and the editor stays open. The next save press reaches
            // photoSave again through the savedId check.
            r.onFailure { e ->
                setError(
                    error = error,
                    value = "El $entity se guardó. Reintenta adjuntar la fotografía: ${e.message ?: ""}",
                )
            }
        }
    } else {
        // No new photo to attach: busy, raised by the submit, is lowered and the editor closes at
        // once.
        setBusy(busy, false)
        onSaved(id); onDismiss()
    }
}

/**
 * The food catalog's product editor: a new product when [original] is null, else its catalog record.
 * Saving goes through [onSubmit] ("food.product.save"); a picked photo is then attached through [onInventory].
 */
@Composable
fun FoodProductEditor(
    ctx: FoodContext,
    original: FoodProduct?,
    production: Boolean,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onInventory: (InventoryAction, (Result<String>) -> Unit) -> Unit,
    onCostSaved: (String) -> Unit = {},
    onOpenBilling: () -> Unit = {},
    foodState: FoodState? = null,
    onRefresh: () -> Unit = {},
    onDismiss: () -> Unit,
) {
    // New products, and products without a catalog record, read their defaults from an empty
    // object, so every opt lookup falls back to its default value.
    val master = original?.catalog ?: JSONObject()
    val entity = if (production) "producto" else "ítem"
    // The first entry of allowed is the nature of a new item: FINISHED in production and
    // INGREDIENT otherwise.
    val allowed = if (production) listOf("FINISHED", "PREPARATION") else listOf("INGREDIENT", "RESALE", "PREPARATION", "FINISHED")
    val nature = remember { mutableStateOf(original?.nature ?: allowed.first()) }
    // Example: a new non-production item starts as INGREDIENT and therefore as RESALE; a new
    // production item starts as FINISHED and therefore as NO_STOCK.
    val mode = remember { mutableStateOf(original?.mode?.name ?: if (nature.value in setOf("INGREDIENT", "RESALE")) "RESALE" else if (nature.value == "PREPARATION") "MANUAL_FINISHED" else "NO_STOCK") }
    val name = remember { mutableStateOf(original?.name.orEmpty()) }
    val ean = remember { mutableStateOf("") }
    val unit = remember { mutableStateOf(original?.unit ?: "unidad") }
    // Zero decimals matches the default unit unidad.
    val decimals = remember { mutableStateOf(original?.quantityDecimals ?: 0) }
    val category = remember { mutableStateOf(original?.category.orEmpty()) }
    // Stored cents become a two-decimal string: 1250 becomes "12.50". A zero or missing price
    // gives an empty field.
    val price = remember { mutableStateOf(original?.priceCents?.takeIf { it > 0 }?.let { java.math.BigDecimal.valueOf(it, 2).toPlainString() }.orEmpty()) }
    val fallback = remember { mutableStateOf(original?.freeFallback?.name ?: "NO_STOCK") }
    val recipe = remember { mutableStateOf(original?.recipeId.orEmpty()) }
    val cost = remember { mutableStateOf(original?.costMethod ?: "AVERAGE") }
    val tracking = remember { mutableStateOf(original?.tracking ?: "NONE") }
    val expiry = remember { mutableStateOf(original?.expiryRequired ?: false) }
    // Defaults to 30 days when the catalog record has no expiryWarningDays.
    val warning = remember { mutableStateOf(master.optInt("expiryWarningDays", 30).toString()) }
    val minimum = remember { mutableStateOf(master.catalogText("minimumQuantity")) }
    val selections = remember { mutableStateOf((master.optJSONObject("catalogSelections") ?: JSONObject()).toString()) }
    // Starts as an empty object and becomes the base of the save body.
    val fields = remember { mutableStateOf("{}") }
    val description = remember { mutableStateOf(master.catalogText("description")) }
    val notes = remember { mutableStateOf(master.catalogText("notes")) }
    val attrs = remember { mutableStateOf((master.optJSONObject("attributes") ?: JSONObject()).toString()) }
    val attributeName = remember { mutableStateOf("") }
    val attributeValue = remember { mutableStateOf("") }
    val photo = remember { mutableStateOf(original?.photoPath.orEmpty()) }
    val photoOptions = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Stays blank until the first successful catalog save.
    val savedId = remember { mutableStateOf("") }
    val useEan = remember { mutableStateOf(false) }
    val procedural = remember { mutableStateOf(false) }
    val estimated = remember { mutableStateOf("") }
    val costHelp = remember { mutableStateOf(false) }
    val costUpgrade = remember { mutableStateOf(false) }
    val active = remember { mutableStateOf(original?.active ?: true) }
    val deleting = remember { mutableStateOf(false) }
    val startRecipeCount = remember { mutableStateOf(false) }
    // Generated once per editor instance by remember and reused for every photo attempt.
    val photoRequest = remember { java.util.UUID.randomUUID().toString() }
    // busy is passed to the modal. The footer receives onCostSaved as its onSaved callback, so
    // photoSave reports the saved id through it.
    InventoryModal(
        if (original == null) "Nuevo $entity" else original.name, onDismiss, busy.value,
        footer = {
            FoodProductActionButtons(original, foodState, error, recipe, mode, busy, startRecipeCount, onDismiss, ctx, savedId, photo,
                original?.photoPath.orEmpty(), onCostSaved, onInventory, photoRequest, entity, name, allowed, nature, attributeName,
                attributeValue, fields, selections, production, tracking, decimals, active, unit, fallback, category, cost, expiry,
                warning, description, notes, attrs, minimum, price, estimated, useEan, ean, procedural, master, onSubmit)
        },
    ) {
        // Each editability flag is true for new items and otherwise comes from the matching can
        // key of master.
        FoodProductEditorContent(production, name, original, ean, ctx, original == null || master.optBoolean("canChangeNature"), entity,
            allowed, nature, mode, original == null || master.optBoolean("canChangeUnit"), unit, decimals, category, price, fallback, recipe,
            original == null || master.optBoolean("canChangeCostMethod"), cost, master, tracking, expiry, warning, minimum, selections,
            onSubmit, description, notes, attributeName, attributeValue, attrs, photo, photoOptions, busy, useEan, procedural, estimated,
            costHelp, costUpgrade, active, deleting)
    }
    // The help dialog closes through both its confirm and its dismiss callbacks.
    if (costHelp.value) ConfirmDialog("Costo estimado", "Es el costo que calculas por unidad vendida mientras el producto no lleva existencias propias. Con Impulsa se calcula con la receta y las compras.", "Entendido", { costHelp.value = false }) { costHelp.value = false }
    if (costUpgrade.value) InventoryUpgradeSheet("Costo real automático", { costUpgrade.value = false }, onOpenBilling)
    // When the count button raises the flag, this effect clears it and calls onRefresh. The effect
    // leaves composition once the flag drops, so the next raise runs it again.
    if (startRecipeCount.value) LaunchedEffect(Unit) { startRecipeCount.value = false; onRefresh() }
}
