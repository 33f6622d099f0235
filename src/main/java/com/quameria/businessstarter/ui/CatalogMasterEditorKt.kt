package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import com.quameria.businessstarter.inventory.InventoryAction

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

private fun getFallback(fallback: MutableState<String?>): String? = fallback.value

private fun setFallback(fallback: MutableState<String?>, value: String?) { fallback.value = value }

private fun getRecipe(recipe: MutableState<String?>): String? = recipe.value

private fun setRecipe(recipe: MutableState<String?>, value: String?) { recipe.value = value }

private fun getCost(cost: MutableState<String>): String = cost.value

private fun setCost(cost: MutableState<String>, value: String) { cost.value = value }

private fun getExpiry(expiry: MutableState<Boolean>): Boolean = expiry.value

private fun setExpiry(expiry: MutableState<Boolean>, value: Boolean) { expiry.value = value }

private fun getWarning(warning: MutableState<String?>): String? = warning.value

private fun setWarning(warning: MutableState<String?>, value: String?) { warning.value = value }

private fun getMinimum(minimum: MutableState<String?>): String? = minimum.value

private fun setMinimum(minimum: MutableState<String?>, value: String?) { minimum.value = value }

private fun getDescription(description: MutableState<String?>): String? = description.value

private fun setDescription(description: MutableState<String?>, value: String?) { description.value = value }

private fun getNotes(notes: MutableState<String?>): String? = notes.value

private fun setNotes(notes: MutableState<String?>, value: String?) { notes.value = value }

private fun getAttrs(attrs: MutableState<String>): String = attrs.value

private fun setAttrs(attrs: MutableState<String>, value: String) { attrs.value = value }

private fun getAttributeName(attributeName: MutableState<String>): String = attributeName.value

private fun setAttributeName(attributeName: MutableState<String>, value: String) { attributeName.value = value }

private fun getAttributeValue(attributeValue: MutableState<String>): String = attributeValue.value

private fun setAttributeValue(attributeValue: MutableState<String>, value: String) { attributeValue.value = value }

private fun getEan(ean: MutableState<String?>): String? = ean.value

private fun setEan(ean: MutableState<String?>, value: String?) { ean.value = value }

private fun getUseEan(useEan: MutableState<Boolean>): Boolean = useEan.value

private fun setUseEan(useEan: MutableState<Boolean>, value: Boolean) {
    useEan.value = value
}

private fun getProcedural(procedural: MutableState<Boolean>): Boolean = procedural.value

private fun setProcedural(procedural: MutableState<Boolean>, value: Boolean) { procedural.value = value }

private fun getPhoto(photo: MutableState<String>): String = photo.value

private fun setPhoto(photo: MutableState<String>, value: String) { photo.value = value }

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

private fun setBusy(busy: MutableState<Boolean>, value: Boolean) { busy.value = value }

private fun getError(error: MutableState<String?>): String? = error.value

private fun getSavedId(savedId: MutableState<String?>): String? = savedId.value

private fun setSavedId(savedId: MutableState<String?>, value: String?) { savedId.value = value }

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
    savedId: MutableState<String?>,
    photo: MutableState<String>,
    busy: MutableState<Boolean>,
    entity: String,
    error: MutableState<String?>,
    id: String,
) {
    // The id is recorded before any photo work, so it is kept even when the attach below fails and
    // the editor stays open.
    setSavedId(savedId, id)
    // The attach runs only for a non-blank photo that differs from existingPhoto. A null
    // existingPhoto never equals a picked value, so any non-blank photo is sent. An unchanged or
    // blank photo goes straight to the close path.
    if (!getPhoto(photo).isBlank() && getPhoto(photo) != existingPhoto) {
        // Busy stays true until the attach callback runs. It is cleared there on both success and
        // failure, so the flag is never left set after a result arrives.
        setBusy(busy, true)
        // The request carries the id just saved plus photoRequest. The item must exist before the
        // photo is attached to it.
        onInventory(InventoryAction.Photo(id, getPhoto(photo), photoRequest)) { r ->
            setBusy(busy, false)
            // onSaved runs before onDismiss, and only once the attach succeeds. If the attach
            // fails, neither is called and the form stays open with its fields intact.
            r.onSuccess { onSaved(id); onDismiss() }
            // The item is already saved at this point, so the message says so and asks only for
            // the photo to be retried. A null exception message becomes an empty suffix rather
            // than the text "null".
            r.onFailure { e ->
                setError(
                    error = error,
                    value = "El $entity se guardó. Reintenta adjuntar la fotografía: ${e.message ?: ""}",
                )
            }
        }
    } else {
        // Busy is cleared here as well, so it ends false on both branches whether or not an attach
        // was attempted.
        setBusy(busy, false)
        // This uses the same order as the success path: the caller learns the id before the editor
        // is dismissed.
        onSaved(id); onDismiss()
    }
}
