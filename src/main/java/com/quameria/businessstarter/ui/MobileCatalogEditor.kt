/*
 * Shows a modal form that either creates a catalog item with no stock or edits the commercial
 * details of an existing one, seeding every field from the item's details or from defaults. Form
 * fields live in saveable Compose state, while the classification selection, the dirty flag and
 * the duplicate-barcode match are recomputed on every recomposition. Classification is picked
 * through four cascading dropdowns, and each choice clears the levels below it. save() validates
 * the form, builds a CatalogDraft wrapped in a Create or Edit action, and hands it to onSubmit;
 * the callback clears busy and then either reports the saved id through onSaved or shows the
 * error. A scanner overlay writes into the barcode field.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.data.ItemRecord
import com.quameria.businessstarter.device.ProductPhotoActions
import com.quameria.businessstarter.inventory.AttributeTemplate
import com.quameria.businessstarter.inventory.CatalogDraft
import com.quameria.businessstarter.inventory.CommercialDetails
import com.quameria.businessstarter.inventory.Gtin
import com.quameria.businessstarter.inventory.InventoryAction
import com.quameria.businessstarter.inventory.InventoryArea
import com.quameria.businessstarter.inventory.InventoryDecimal
import com.quameria.businessstarter.inventory.TaxonomyOption
import com.quameria.businessstarter.inventory.catalogTypes
import com.quameria.businessstarter.inventory.displayCode
import com.quameria.businessstarter.inventory.validateCatalog
import com.quameria.businessstarter.shared.ItemType
import java.util.Locale
import java.util.UUID

/** Create or edit modal for an item's commercial details. It never changes stock. */
@Composable fun CatalogEditor(
    existing: ItemRecord?, area: InventoryArea, snapshot: AppSnapshot,
    onSubmit: (InventoryAction, (Result<String>) -> Unit) -> Unit,
    onDismiss: () -> Unit, onSaved: (String?) -> Unit, prefillBarcode: String = "",
) {
    val context = LocalContext.current; val scope = rememberCoroutineScope()
    // New items fall back to a default CommercialDetails, so the rest of the form reads details
    // fields the same way for both modes.
    val details = existing?.details ?: CommercialDetails()
    // Generated once per editor session and kept across recreation, so every save attempt from
    // this form sends the same requestId.
    val operationId = rememberSaveable { UUID.randomUUID().toString() }
    // Captured when the editor opens; later snapshot updates to details do not change the
    // serverVersion that is sent.
    val baseVersion = rememberSaveable { details.serverVersion }
    var name by rememberSaveable { mutableStateOf(existing?.name.orEmpty()) }
    // Stored as the enum name so it can be saved. For new items it defaults to the first type
    // returned by catalogTypes, and first() throws if that list is empty.
    var type by rememberSaveable { mutableStateOf((existing?.type ?: catalogTypes(snapshot, area).first()).name) }
    var unit by rememberSaveable { mutableStateOf(existing?.unitName ?: if (area == InventoryArea.RAW) "kg" else "unidad") }
    // Held as text formatted from cents and converted back by validMoney at save time.
    var price by rememberSaveable { mutableStateOf(InventoryDecimal.money(existing?.salePriceCents ?: 0L)) }
    var costMethod by rememberSaveable { mutableStateOf(details.costMethod) }
    var expiryRequired by rememberSaveable { mutableStateOf(details.expiryRequired) }
    var barcode by rememberSaveable { mutableStateOf(details.barcode.ifBlank { prefillBarcode }) }
    var description by rememberSaveable { mutableStateOf(details.description) }
    var photo by rememberSaveable { mutableStateOf(details.photoPath) }
    // Held as text from qty and parsed back with parseQuantityMicro in save().
    var minimum by rememberSaveable { mutableStateOf(qty(details.minimumMicro)) }
    var color by rememberSaveable { mutableStateOf(details.color) }
    var classificationId by rememberSaveable { mutableStateOf(details.classificationId) }
    // Blank ids become sentinel ids so the brand and model dropdowns always have a selected value.
    var brandId by rememberSaveable { mutableStateOf(details.brandId.ifBlank { "sin_marca" }) }
    var modelId by rememberSaveable { mutableStateOf(details.modelId.ifBlank { "NONE" }) }
    // These three stay blank until the user picks in a dropdown; while blank, the ids below are
    // derived from the selected classification leaf.
    var familyId by rememberSaveable { mutableStateOf("") }
    var groupId by rememberSaveable { mutableStateOf("") }
    var itemTypeId by rememberSaveable { mutableStateOf("") }
    var template by rememberSaveable { mutableStateOf(details.template.name) }
    // Copied into a HashMap; every update assigns a new map, so the state sees a changed value
    // instead of an in-place mutation.
    var attributes by rememberSaveable { mutableStateOf(HashMap(details.attributes)) }
    var extraName by rememberSaveable { mutableStateOf("") }
    var extraValue by rememberSaveable { mutableStateOf("") }
    var scannerOpen by rememberSaveable { mutableStateOf(false) }
    // Uses remember, not rememberSaveable, so busy and error start fresh whenever the composition
    // is recreated.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val taxonomy = snapshot.inventoryTaxonomy
    val selectedType = ItemType.valueOf(type)
    // Choices depend on the organization's sector name (empty when there is no organization), the
    // selected type and the bundle flag, so changing the type changes this list.
    val classificationChoices = taxonomy.choices(snapshot.organization?.sector?.name.orEmpty(), type, details.isBundle)
    // Null while classificationId is blank or names no leaf in the taxonomy; save() refuses to
    // proceed in that case.
    val selectedClassification = taxonomy.leaves.firstOrNull { it.id == classificationId }
    // Example: editing an item whose leaf sits in family "F" shows "F" until the user picks
    // another family, which sets familyId and overrides the derived value.
    val selectedFamilyId = familyId.ifBlank { selectedClassification?.family?.id.orEmpty() }
    val selectedGroupId = groupId.ifBlank { selectedClassification?.group?.id.orEmpty() }
    val selectedItemTypeId = itemTypeId.ifBlank { selectedClassification?.type?.id.orEmpty() }

    // Joins every tracked field with a control separator; sorting the attribute map makes the
    // result independent of map iteration order.
    val currentFingerprint = listOf(name, type, unit, price, costMethod, expiryRequired.toString(), barcode, description, photo, minimum, color, classificationId, brandId, modelId, attributes.toSortedMap().toString()).joinToString("\u001F")
    // First fingerprint of this editor session; any later difference marks the form dirty.
    val baseline = rememberSaveable { currentFingerprint }
    val dirty = currentFingerprint != baseline
    // Matches another item, never this one, whose normalized barcode equals the entered one; it
    // stays null when the barcode is blank or not a valid GTIN.
    val duplicate = snapshot.items.firstOrNull { it.id != existing?.id && Gtin.isValid(barcode) && Gtin.normalize(it.details.barcode) == Gtin.normalize(barcode) }

    // Checks run in order: duplicate, classification, barcode, minimum, price, then
    // validateCatalog. Any exception in that chain ends up as the shown error.
    fun save() {
        // Blocks a second submission while a request or a photo action is in progress.
        if (busy) return
        try {
            if (duplicate != null) throw IllegalStateException("Ese código ya pertenece a ${duplicate.name}. Abre su ficha; no crees otro artículo.")
            val classification = selectedClassification
                ?: throw IllegalStateException("Selecciona familia, grupo, tipo y subtipo del catálogo compartido.")
            // A blank barcode is stored as "". An existing item's unchanged barcode is kept as
            // stored, even if it is not a valid GTIN. Any other value must pass Gtin.requireValid.
            val normalizedBarcode = when {
                barcode.isBlank() -> ""
                existing != null && barcode == details.barcode -> barcode
                else -> Gtin.requireValid(barcode)
            }
            // SKU is kept from the existing item or left blank. Labels come from the chosen leaf,
            // the brand label is looked up by id (empty if not listed), and attributes with blank
            // values are dropped.
            val newDetails = details.copy(sku = existing?.details?.sku ?: "", family = classification.family.label,
                group = classification.group.label, category = classification.type.label, subcategory = classification.subtype.label,
                brand = taxonomy.brands.firstOrNull { it.first.id == brandId }?.first?.label.orEmpty(), color = color, description = description,
                barcode = normalizedBarcode, photoPath = photo, template = AttributeTemplate.valueOf(template), attributes = attributes.filterValues { it.isNotBlank() },
                classificationId = classification.id,
                brandId = brandId, modelId = modelId, serverVersion = baseVersion, expiryRequired = expiryRequired,
                tracking = if (existing != null) details.tracking else if (costMethod == "SPECIFIC") {
                    // Existing items keep their tracking. New items map SPECIFIC with expiry to
                    // LOT_SERIAL, SPECIFIC alone to SERIAL, expiry alone to PERISHABLE, and
                    // anything else to NONE.
                    if (expiryRequired) "LOT_SERIAL" else "SERIAL"
                } else if (expiryRequired) "PERISHABLE" else "NONE",
                costMethod = costMethod, minimumMicro = if (details.managedFromWeb) details.minimumMicro else parseQuantityMicro(minimum)?.takeIf { it >= 0 } ?: throw IllegalStateException("Mínimo inválido."))
            // Only PREPARED and SERVICE items take the typed price; every other type keeps the
            // existing price, or 0 when creating.
            val draft = CatalogDraft(name, selectedType, unit, if (selectedType == ItemType.PREPARED || selectedType == ItemType.SERVICE) validMoney(price) else existing?.salePriceCents ?: 0L, newDetails, requestId = operationId)
            // busy is set only after validation passes, so a failed check leaves the form
            // editable.
            validateCatalog(draft); busy = true; error = null
            val action = if (existing == null) InventoryAction.Create(draft) else InventoryAction.Edit(existing.id, draft)
            // On success the returned id is used, with the existing id as fallback; on failure
            // busy is cleared and the message is shown.
            onSubmit(action) { result -> busy = false; result.onSuccess { onSaved(it ?: existing?.id) }.onFailure { error = it.message } }
        } catch (exception: Exception) { error = exception.message }
    }

    // busy and dirty go to the modal, and the footer's button calls save().
    InventoryModal(
        title = if (existing == null) "Crear nuevo artículo" else "Editar información comercial",
        onDismiss = onDismiss, busy = busy, dirty = dirty,
        footer = { InventorySaveFooter(if (existing == null) "Crear artículo sin existencias" else "Guardar cambios", busy, error, ::save) },
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            InventoryPhoto(photo, Modifier.size(88.dp))
            Column {
                // Photo actions can set busy, which also blocks save() and the scanner button
                // until they finish.
                ProductPhotoActions(
                    enabled = !busy,
                    onPhoto = { photo = it },
                    onError = { error = it },
                    onBusyChanged = { busy = it },
                )
                // Removing a photo is offered only while creating an item.
                if (photo.isNotBlank() && existing == null) TextButton({ photo = "" }) { Text("Quitar") } }
        }
        LabeledTextField("Nombre del artículo *", name, { name = it })
        if (existing == null) {
            // Changing the type clears all classification ids, because the valid choices depend on
            // the type.
            SimpleDropdown("Cómo se obtiene o vende", selectedType, catalogTypes(snapshot, area), { it.displayName }, { type = it.name; classificationId = ""; familyId = ""; groupId = ""; itemTypeId = "" })
            // Falls back to a list holding only the current unit, so the dropdown is never empty.
            SimpleDropdown("Unidad base *", unit, taxonomy.units.ifEmpty { listOf(unit) }, { it }, { unit = it })
            InventoryNote("Crear una ficha no aumenta el stock. Las existencias se reciben por compra, producción o armado de bandeo.")
        } else InventoryNote("La identidad y la unidad (${existing.unitName}) se conservan. Este formulario no permite editar saldos ni costos históricos.")
        // Existing items that are neither PREPARED nor SERVICE show cost method and expiry
        // read-only instead of editable fields.
        if (selectedType == ItemType.PREPARED || selectedType == ItemType.SERVICE) {
            MoneyInput("Precio de venta USD", price, { price = it })
        } else if (existing == null) {
            // Any plan other than a blank or free one unlocks the advanced identity options.
            InventoryIdentityFields(
                costMethod,
                expiryRequired,
                snapshot.inventoryAccess.plan.uppercase(Locale.ROOT) != "FREE" && snapshot.inventoryAccess.plan.isNotBlank(),
                { costMethod = it },
                { expiryRequired = it },
            )
        } else {
            InfoRow("Método de costeo", costMethodLabel(details.costMethod))
            InfoRow("Vencimiento", if (details.expiryRequired) "Obligatorio al recibir" else "No requiere")
        }
        SectionTitle("Clasificación compartida")
        // The empty-id placeholder is shown whenever the current id is not among a level's
        // options.
        val classificationPlaceholder = TaxonomyOption("", "Selecciona")
        // Read-only only when an existing item's leaf resolves; an existing item whose id is not
        // in the taxonomy gets the editable cascade.
        if (existing != null && selectedClassification != null) {
            InfoRow("Familia", selectedClassification.family.label)
            InfoRow("Grupo", selectedClassification.group.label)
            InfoRow("Tipo", selectedClassification.type.label)
            InfoRow("Subtipo", selectedClassification.subtype.label)
        } else {
            val families = classificationChoices.map { it.family }.distinctBy { it.id }
            SimpleDropdown("Familia *", families.firstOrNull { it.id == selectedFamilyId }
                ?: classificationPlaceholder, families, { it.label }, {
                // Picking a family also resets the brand, because brand choices are filtered by
                // family.
                familyId = it.id; groupId = ""; itemTypeId = ""; classificationId = ""; brandId = "sin_marca"
            })
            // Each lower level is filtered by every level above it, so a blank parent id yields an
            // empty list.
            val groups = classificationChoices.filter { it.family.id == selectedFamilyId }.map { it.group }.distinctBy { it.id }
            SimpleDropdown("Grupo *", groups.firstOrNull { it.id == selectedGroupId }
                ?: classificationPlaceholder, groups, { it.label }, {
                groupId = it.id; itemTypeId = ""; classificationId = ""
            })
            val itemTypes = classificationChoices.filter { it.family.id == selectedFamilyId && it.group.id == selectedGroupId }
                .map { it.type }.distinctBy { it.id }
            SimpleDropdown("Tipo *", itemTypes.firstOrNull { it.id == selectedItemTypeId }
                ?: classificationPlaceholder, itemTypes, { it.label }, {
                itemTypeId = it.id; classificationId = ""
            })
            val subtypes = classificationChoices.filter {
                it.family.id == selectedFamilyId && it.group.id == selectedGroupId && it.type.id == selectedItemTypeId
            }.map { it.subtype }
            // Only the subtype choice sets classificationId, which is the value save() requires.
            SimpleDropdown("Subtipo *", subtypes.firstOrNull { it.id == classificationId }
                ?: classificationPlaceholder, subtypes, { it.label }, {
                classificationId = it.id
            })
            if (classificationChoices.isEmpty()) InventoryNote("Conecta para actualizar el catálogo de tu rubro. No se crean clasificaciones por texto libre.")
        }
        if (existing == null) {
            // A brand is offered if it lists no families, lists "*", or includes the selected
            // family.
            val brandChoices = taxonomy.brands.filter { (_, families) ->
                families.isEmpty() || "*" in families || selectedFamilyId in families
            }.map { it.first }
            // If the current brand id is not among the filtered choices, it is still shown with
            // the stored label or a default label.
            val selectedBrand = brandChoices.firstOrNull { it.id == brandId } ?: TaxonomyOption(
                brandId, details.brand.ifBlank { "Sin marca" },
            )
            SimpleDropdown("Marca", selectedBrand, brandChoices, { it.label }, { brandId = it.id })
            if (taxonomy.models.isNotEmpty()) {
                val selectedModel = taxonomy.models.firstOrNull { it.id == modelId } ?: TaxonomyOption(
                    modelId, "Sin modelo",
                )
                SimpleDropdown("Modelo normalizado", selectedModel, taxonomy.models, { it.label }, { modelId = it.id })
            }
        } else {
            // Falls back to the brand id when no label is stored.
            InfoRow("Marca", details.brand.ifBlank { brandId })
            InfoRow("Modelo", modelId)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            LabeledTextField("Código EAN / DUN", barcode, { barcode = it }, Modifier.weight(1f))
            IconButton(onClick = { scannerOpen = true }, enabled = !busy) { Icon(Icons.Rounded.QrCodeScanner, null) }
        }
        Text("Opcional. Sin código comercial, se asigna un correlativo interno; nunca un EAN ficticio.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        // Opens the existing item through onSaved instead of creating another one.
        if (duplicate != null) { Text("El código pertenece a ${duplicate.name}.", color = MaterialTheme.colorScheme.error); TextButton({ onSaved(duplicate.id) }) { Text("Abrir artículo existente") } }
        LabeledTextField("Color / descripción visual", color, { color = it })
        SimpleDropdown("Plantilla descriptiva", AttributeTemplate.valueOf(template), AttributeTemplate.entries, { it.label }, { template = it.name })
        // Shows the template's fields plus any attribute keys already present, without repeats;
        // fields that are variant values are read-only.
        AttributeTemplate.valueOf(template).fields.plus(attributes.keys).distinct().forEach { field ->
            if (field in details.variantValues) {
                InfoRow(field, details.variantValues[field].orEmpty())
            } else LabeledTextField(
                field,
                attributes[field].orEmpty(),
                { value -> attributes = HashMap(attributes).also { it[field] = value } },
            )
        }
        SectionTitle("Otras características", "Medidas, peso y observaciones. Los identificadores de variante se administran desde Web.")
        LabeledTextField("Característica", extraName, { extraName = it })
        LabeledTextField("Valor", extraValue, { extraValue = it })
        // Keys and values are trimmed, and adding an existing name overwrites its value.
        OutlinedButton({ attributes = HashMap(attributes).also { it[extraName.trim()] = extraValue.trim() }; extraName = ""; extraValue = "" }, enabled = extraName.isNotBlank() && extraValue.isNotBlank()) { Icon(Icons.Rounded.Add, null); Spacer(Modifier.width(6.dp)); Text("Agregar característica") }
        LabeledTextField("Descripción", description, { description = it }, singleLine = false)
        if (selectedType != ItemType.PREPARED && selectedType != ItemType.SERVICE) {
            // The minimum field applies only to stocked types, and a web-managed minimum cannot be
            // edited here.
            if (details.managedFromWeb) {
                InventoryNote("Stock mínimo gestionado desde Web. La regla avanzada no se reemplaza por un mínimo manual.")
            } else {
                LabeledTextField(
                    "Stock mínimo (${unit})",
                    minimum,
                    { minimum = it },
                    helper = "0 desactiva la alerta manual.",
                )
            }
        }
        Surface(shape = MaterialTheme.shapes.medium, color = MaterialTheme.colorScheme.primaryContainer) {
            Column(Modifier.padding(14.dp)) {
                // A valid GTIN is previewed in normalized form; otherwise new items show a pending
                // notice and existing ones show displayCode.
                Text(if (Gtin.isValid(barcode)) "Código de barras" else "Código interno", fontWeight = FontWeight.Bold)
                Text(
                    if (Gtin.isValid(barcode)) Gtin.normalize(barcode) else if (existing == null)
                        "Se asigna al guardar; queda pendiente hasta confirmar en la nube."
                    else displayCode(details),
                    style = MaterialTheme.typography.bodySmall,
                )
                if (details.structuredSku.isNotBlank()) Text("SKU Nimbusware: ${details.structuredSku}", style = MaterialTheme.typography.labelSmall)
            }
        }
    }
    // A scan fills the barcode field and closes the scanner in the same step.
    if (scannerOpen) InventoryScanner({ scannerOpen = false }, { barcode = it; scannerOpen = false })
}
