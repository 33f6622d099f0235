package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import com.quameria.businessstarter.food.FoodContext
import com.quameria.businessstarter.food.FoodProduct
import com.quameria.businessstarter.food.FoodQuantity
import com.quameria.businessstarter.food.FoodStockMode
import com.quameria.businessstarter.inventory.InventoryAction
import org.json.JSONObject

// Save routine of the food product editor: it checks the form, builds the request body,
// submits it, and reports errors or hands the result to the photo step.
private fun foodProductEditorSave(ctx: FoodContext, allowed: List<String>, production: Boolean, original: FoodProduct?, master: JSONObject, onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit, savedId: MutableState<String>, existingPhoto: String, onSaved: (String) -> Unit, onDismiss: () -> Unit, onInventory: (InventoryAction, (Result<String>) -> Unit) -> Unit, photoRequest: String, photo: MutableState<String?>, busy: MutableState<Boolean>, entity: String, error: MutableState<String?>, name: MutableState<String>, nature: MutableState<String>, mode: MutableState<String>, attributeName: MutableState<String>, attributeValue: MutableState<String>, fields: MutableState<String>, selections: MutableState<String>, tracking: MutableState<String>, decimals: MutableState<Int>, active: MutableState<Boolean>, unit: MutableState<String>, fallback: MutableState<String>, category: MutableState<String>, cost: MutableState<String>, expiry: MutableState<Boolean>, warning: MutableState<String>, description: MutableState<String>, notes: MutableState<String>, attrs: MutableState<String>, minimum: MutableState<String>, price: MutableState<String>, estimated: MutableState<String>, useEan: MutableState<Boolean>, ean: MutableState<String>, procedural: MutableState<Boolean>, recipe: MutableState<String>) {
    // A non-blank saved id means the product was already stored, so a retry goes straight to the
    // photo step with that id and does not submit the product again.
    if (readSavedId(savedId).isNotBlank()) { foodProductEditorPhotoSave(existingPhoto, onSaved, onDismiss, onInventory, photoRequest, savedId, photo, busy, entity, error, readSavedId(savedId)); return }
    try {
        check(ctx.permits("catalog")) { "No tienes permiso para editar el catálogo." }
        require(readName(name).isNotBlank()) { "Escribe el nombre." }
        // FoodStockMode.valueOf throws for an unknown mode string; that exception, like every
        // failed check here, is caught below and its message shown.
        val selectedNature = readNature(nature); require(selectedNature in allowed) { "Revisa el tipo." }; require(!FoodStockMode.valueOf(readMode(mode)).automated || ctx.automationEnabled) { "La automatización requiere Impulsa activo." }
        require(readAttributeName(attributeName).isBlank() && readAttributeValue(attributeValue).isBlank()) { "Agrega o limpia el atributo pendiente antes de guardar." }
        // Malformed JSON in fields or selections throws here and ends up as the error message.
        val values = JSONObject(readFields(fields)); val editableSelections = JSONObject(readSelections(selections))
        val schemaRoot = ctx.raw.optJSONObject("catalogOptions")
        val fieldRows = schemaRoot?.optJSONObject(if (production) "productAttributes" else "itemAttributes")?.let { schema -> objectRows(schema, "fields") }.orEmpty()
        // Every schema field needs a selection; an empty schema counts as incomplete.
        val hasRequiredSelections = fieldRows.isNotEmpty() && fieldRows.all { editableSelections.optString(it.optString("id")).isNotBlank() }
        require(hasRequiredSelections) { "Completa los atributos; selecciona N/A cuando no aplique." }
        // The free-form field values go in first, so any key also set by the explicit puts below
        // is overwritten.
        val body = JSONObject(values.toString()).put("attributeSchemaVersion", 2)
            .put("catalogSelections", JSONObject(readSelections(selections)))
            .put("tracking", readTracking(tracking)).put("quantityDecimals", readDecimals(decimals)).put("active", readActive(active))
            .put("name", readName(name).trim()).put("nature", readNature(nature)).put("unit", readUnit(unit))
            .put("stockMode", if (selectedNature in setOf("INGREDIENT", "RESALE")) "RESALE" else readMode(mode)).put("freeFallbackMode", readFallback(fallback)).put("category", readCategory(category)).put("costMethod", readCost(cost))
            .put("expiryRequired", readExpiry(expiry)).put("expiryWarningDays", readWarning(warning).toIntOrNull()?.takeIf { it in 0..3650 } ?: error("Escribe un aviso entre 0 y 3650 días.")).put("description", readDescription(description)).put("notes", readNotes(notes)).put("attributes", JSONObject(readAttrs(attrs)))
            .put("minimumQuantity", if (readMinimum(minimum).isBlank()) JSONObject.NULL else FoodQuantity.decimal(readMinimum(minimum), true))
        if (readNature(nature) !in setOf("INGREDIENT", "PREPARATION")) require(readPrice(price).isNotBlank()) { "Escribe el precio de venta." }
        if (production && readNature(nature) == "FINISHED" && readMode(mode) == "NO_STOCK" && ctx.permits("viewCost")) {
            // Only for finished production items with NO_STOCK whose user may view costs; a blank
            // entry is sent as JSON null.
            val cents = readEstimated(estimated).takeIf { it.isNotBlank() }?.let { checkNotNull(parseMoneyCents(readEstimated(estimated))) { "Escribe un costo estimado válido." } }
            require(cents == null || cents >= 0L) { "El costo no puede ser negativo." }; body.put("estimatedFoodCostCents", cents ?: JSONObject.NULL)
        }
        if (readNature(nature) !in setOf("INGREDIENT", "PREPARATION") && readPrice(price).isNotBlank()) {
            val cents = checkNotNull(parseMoneyCents(readPrice(price))) { "Escribe un precio válido." }
            // Zero is rejected for price, while the estimated cost above accepts zero.
            require(cents > 0L) { "El precio debe ser mayor que cero." }
            body.put("priceCents", cents)
        }
        if (original == null) require(!readUseEan(useEan) || validCatalogEan(readEan(ean))) { "Revisa el EAN y su dígito verificador." }
        // PROCEDURAL applies only when no EAN is used; otherwise the item is LOCAL.
        if (original == null) body.put("barcode", if (readUseEan(useEan)) readEan(ean) else "").put("skuMode", if (readProcedural(procedural) && !readUseEan(useEan)) "PROCEDURAL" else "LOCAL")
        else { body.put("itemId", original.id).put("expectedVersion", original.version); if (master.has("identityVersion")) body.put("expectedIdentityVersion", master.getLong("identityVersion")) }
        // Busy is set only after every check passes, so a validation failure never leaves the
        // editor locked.
        if (readRecipe(recipe).isNotBlank()) body.put("recipeId", readRecipe(recipe)); setBusy(busy, true); setError(error, null)
        onSubmit("food.product.save", body) { result ->
            result.onSuccess { id -> foodProductEditorPhotoSave(existingPhoto, onSaved, onDismiss, onInventory, photoRequest, savedId, photo, busy, entity, error, id) }
                .onFailure { failure -> setBusy(busy, false); setError(error, failure.message) }
        }
    } catch (e: Exception) { setError(error, e.message) }
}
