/*
 * Renders a read-only detail sheet for one catalog item or menu product, combining fixed fields
 * from FoodProduct with optional values read from its catalog JSON object. FoodItemDetail builds a
 * modal whose body is a stack of label/value rows drawn by CatalogAttributeRow. Its footer either
 * sends "edit" through onAction or opens a follow-up sheet, depending on the catalog's
 * auditAvailable flag. Three remembered booleans drive the follow-up UI: audit and upgrade each
 * compose a second sheet after the main modal, and copied swaps the copy icon once the SKU is on
 * the clipboard. CatalogAuditSheet reads the catalog's audit object and maps its action codes to
 * Spanish labels.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quameria.businessstarter.data.ItemRecord
import com.quameria.businessstarter.food.FoodContext
import com.quameria.businessstarter.food.FoodProduct

import org.json.JSONObject

/**
 * Any code other than the three listed, including a blank one, falls through to "Producto
 * elaborado".
 */
fun catalogNature(nature: String) = when (nature) {
    "RESALE" -> "Producto terminado"
    "INGREDIENT" -> "Materia prima"
    "PREPARATION" -> "Preparación base"
    else -> "Producto elaborado"
}

/**
 * isNull is true both for an absent key and for an explicit JSON null, so both come back as an
 * empty string instead of the text optString would produce for a null value; callers then apply
 * their own defaults with ifBlank.
 */
fun JSONObject.catalogText(key: String) =
    if (isNull(key)) "" else optString(key)

/**
 * onAction receives only "edit" in this code, onPlan is handed to the upgrade sheet, and onDismiss
 * closes only the main modal.
 */
@Composable
fun FoodItemDetail(
    product: FoodProduct,
    ctx: FoodContext,
    inventoryItem: ItemRecord? = null,
    lastPurchase: JSONObject? = null,
    onPlan: () -> Unit = {},
    onDismiss: () -> Unit,
    onAction: (String) -> Unit,
) {
    // Every optional value below (barcode, minimum stock, labels, attributes, audit data) is read
    // from this JSON object, so a missing key shows a default rather than failing.
    val master = product.catalog
    // audit and upgrade are set by the footer's second button and cleared only by their own
    // sheets' dismiss callbacks.
    var audit by remember { mutableStateOf(false) }
    var upgrade by remember { mutableStateOf(false) }
    // Nothing here sets copied back to false, so the check icon stays while this sheet remains
    // composed.
    var copied by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // The product SKU wins when it is not blank; otherwise the inventory record's SKU is used. If
    // both are missing the result is "", which shows the placeholder text and disables the copy
    // button.
    val sku = product.sku.ifBlank { inventoryItem?.details?.sku.orEmpty() }

    // The same isMenuProduct test chooses the wording for the edit label, the attributes heading
    // and the attribute family further down.
    InventoryModal(
        title = if (isMenuProduct(product)) "Ficha del producto" else "Ficha del ítem",
        onDismiss = onDismiss,
        footer = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Without the "catalog" permission the edit button is disabled, so
                // onAction("edit") can't be reached from here.
                val canWrite = ctx.permits("catalog")
                // heightIn sets a 54 dp floor. fillMaxHeight, inside the Row's IntrinsicSize.Min
                // height, makes both buttons as tall as the taller one when a label wraps.
                OutlinedButton(
                    onClick = { onAction("edit") },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 54.dp)
                        .fillMaxHeight(),
                    enabled = canWrite,
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = VWine),
                    border = BorderStroke(1.dp, VWine),
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) {
                    Icon(
                        Icons.Outlined.Edit,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        if (isMenuProduct(product)) "Editar producto" else "Editar ítem",
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center,
                    )
                }
                // optBoolean reads a missing auditAvailable as false, so such catalogs open the
                // upgrade sheet instead of the audit.
                Button(
                    onClick = {
                        if (master.optBoolean("auditAvailable")) audit = true else upgrade = true
                    },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 54.dp)
                        .fillMaxHeight(),
                    shape = RoundedCornerShape(14.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = VWine),
                    contentPadding = PaddingValues(horizontal = 8.dp),
                ) {
                }
            }
        },
        wide = true,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A non-blank photo path on the inventory record takes priority over the product's own
            // photo.
            InventoryPhoto(
                inventoryItem?.details?.photoPath?.takeIf { it.isNotBlank() } ?: product.photoPath,
                Modifier
                    .fillMaxWidth()
                    .height(140.dp),
                cover = true,
            )
            Text(
                product.name,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        Surface(shape = RoundedCornerShape(16.dp), color = Color(0xFFF3F4F7)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text("SKU", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(
                        sku.ifBlank { "Pendiente de asignar" },
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleLarge,
                    )
                }
                // The button copies exactly the resolved sku from above, which may be the
                // inventory fallback rather than the product's own SKU.
                IconButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(sku))
                        copied = true
                    },
                    enabled = sku.isNotBlank(),
                ) {
                    Icon(
                        if (copied) Icons.Outlined.Check else Icons.Outlined.ContentCopy,
                        contentDescription = if (copied) "SKU copiado" else "Copiar SKU",
                        tint = VWine,
                    )
                }
            }
        }
        Text(
            "Atributos del ${if (isMenuProduct(product)) "producto" else "ítem"}",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        Column {
            CatalogAttributeRow("Tipo", catalogNature(product.nature))
            CatalogAttributeRow("Unidad de medida", foodUnitLabel(product.unit))
            CatalogAttributeRow("Categoría", product.category.ifBlank { "Sin categoría" })
            CatalogAttributeRow("Manejo", product.mode.title)
            // Ingredients and preparations get no sale price row. A price of 0 or below shows "Sin
            // configurar" instead of a zero amount.
            if (product.nature !in setOf("INGREDIENT", "PREPARATION")) {
                CatalogAttributeRow(
                    "Precio de venta",
                    if (product.priceCents > 0) money(product.priceCents) else "Sin configurar",
                )
            }
            // Shown only for NO_STOCK products whose catalog contains the key; a key holding JSON
            // null reads "Sin configurar" instead of money(0).
            if (product.mode.name == "NO_STOCK" && master.has("estimatedFoodCostCents")) {
                CatalogAttributeRow(
                    "Costo estimado",
                    if (master.isNull("estimatedFoodCostCents")) "Sin configurar"
                    else money(master.optLong("estimatedFoodCostCents")),
                )
            }
            // True for menu products outside the two finished modes. Such products skip the
            // stock-control rows (costing, expiry, minimum stock, decimals, tracking); every other
            // item shows them.
            val plannedFoodId = isMenuProduct(product) &&
                product.mode.name !in setOf("MANUAL_FINISHED", "BATCH_FINISHED")
            if (!plannedFoodId) {
                CatalogAttributeRow("Método de costeo", costMethodLabel(product.costMethod))
                CatalogAttributeRow(
                    "Vencimiento",
                    if (product.expiryRequired) "Obligatorio al recibir" else "No requiere",
                )
                if (product.expiryRequired) {
                    // With no expiryWarningDays in the catalog the row reads "30 días".
                    CatalogAttributeRow(
                        "Avisar antes del vencimiento",
                        "${master.optInt("expiryWarningDays", 30)} días",
                    )
                }
                // The minimum stays text and is formatted only when present. For example, "5" with
                // a unit label of "kg" gives "stockNumber("5") kg"; a blank or null value gives
                // "Sin configurar".
                val minimum = master.catalogText("minimumQuantity")
                CatalogAttributeRow(
                    "Stock mínimo",
                    minimum.ifBlank { null }?.let { "${stockNumber(it)} ${foodUnitLabel(product.unit)}" }
                        ?: "Sin configurar",
                )
                CatalogAttributeRow("Decimales de cantidad", product.quantityDecimals.toString())
                // Unknown or blank tracking codes are shown as "Básico".
                CatalogAttributeRow("Seguimiento", when (product.tracking) {
                    "LOT" -> "Lotes"
                    "PERISHABLE" -> "Lotes y vencimiento"
                    "SERIAL" -> "Series"
                    "LOT_SERIAL" -> "Lotes y series"
                    else -> "Básico"
                })
            }
            val barcode = master.catalogText("barcode")
            if (barcode.isNotBlank()) CatalogAttributeRow("EAN / Código de barras", barcode)
            // When the catalog carries labels, rows follow the field schema from ctx.raw's
            // catalogOptions, and any field id missing from labels shows "N/A". If labels exist
            // but no schema is found, no rows are drawn here.
            val labels = master.optJSONObject("catalogAttributeLabels") ?: JSONObject()
            val options = ctx.raw.optJSONObject("catalogOptions")
            val families = options?.optJSONObject(
                if (isMenuProduct(product)) "productAttributes" else "itemAttributes",
            )
            val schema = families?.let { objectRows(it, "fields") } ?: emptyList()
            if (labels.length() > 0) {
                for (field in schema) {
                    CatalogAttributeRow(
                        field.optString("label"),
                        labels.optString(field.optString("id"), "N/A"),
                    )
                }
            } else if (!isMenuProduct(product)) {
                listOf(
                    "family" to "Familia",
                    "group" to "Grupo",
                    "classification" to "Clasificación",
                    "brand" to "Marca",
                    "model" to "Presentación / modelo",
                ).forEach { (key, label) ->
                    val value = master.catalogText(key).ifBlank { null }
                    if (value != null) CatalogAttributeRow(label, value)
                }
            }
            // Keys are sorted so the rows keep a stable alphabetical order whatever order the JSON
            // holds. return@forEach skips only a missing group, not the rest of the sheet.
            listOf("attributes", "variantAttributes").forEach { group ->
                val values = master.optJSONObject(group) ?: return@forEach
                values.keys().asSequence().sorted().forEach { key ->
                    CatalogAttributeRow(key, values.catalogText(key).ifBlank { "Sin configurar" })
                }
            }
            if (product.recipeId != null) {
                // A recipeId that isn't found in ctx.recipes still shows the row, with "Vinculada"
                // instead of a name.
                CatalogAttributeRow("Receta", ctx.recipes.firstOrNull { it.id == product.recipeId }?.name ?: "Vinculada")
            }
            // The fallback mode row appears only for automated modes.
            if (product.mode.automated) {
                CatalogAttributeRow("Al volver a Free", product.freeFallback.title)
            }
            CatalogAttributeRow("Estado", if (product.active) "Activo" else "Inactivo")
            CatalogAttributeRow("Descripción", master.catalogText("description").ifBlank { "Sin descripción" })
            CatalogAttributeRow("Notas", master.catalogText("notes").ifBlank { "Sin notas" })
        }
    }

    // Both sheets are composed after the main modal's call. Each clears only its own flag on
    // dismiss, leaving the detail sheet open underneath.
    if (upgrade) {
        InventoryUpgradeSheet("Auditoría del catálogo", { upgrade = false }, onPlan)
    }
    if (audit) {
        CatalogAuditSheet(master.optJSONObject("audit"), onDismiss = { audit = false })
    }
}

/**
 * Each row begins with a divider above it. Weights of 1 and 1.15 give the value column about 53%
 * of the width left after the 16 dp gap (1.15 / 2.15).
 */
@Composable
fun CatalogAttributeRow(label: String, value: String) {
    Column {
        HorizontalDivider(color = Color(0xFFE6E9EF))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                label,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                value,
                modifier = Modifier.weight(1.15f),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/**
 * data may be null. Then both event sections show their fallback text, and no recent changes are
 * listed.
 */
@Composable
private fun CatalogAuditSheet(data: JSONObject?, onDismiss: () -> Unit) {
    InventoryModal(title = "Auditoría del catálogo", onDismiss = onDismiss, wide = true) {
        listOf(
            "created" to "Creado por",
            "modified" to "Última modificación",
        ).forEach { (key, label) ->
            val event = data?.optJSONObject(key)
            Text(label, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            // Each of the two keys has its own empty-state message, chosen by key.
            if (event == null) {
                Text(
                    if (key == "created") "No hay información de alta registrada."
                    else "Sin modificaciones registradas.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                Text(event.optString("actor"))
                // A missing "at" value is read as 0 and handed to cashTime unchanged.
                Text(cashTime(event.optLong("at")), color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Text("Cambios recientes", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // Several codes share one label; for example, EDIT, EDIT_ATTRIBUTES and CONFIGURE all read
        // "Edición de atributos". Any code not listed becomes the generic catalog update label.
        data?.rows("events")?.forEach { event ->
            val action = when (event.optString("action")) {
                "CREATE" -> "Alta del ítem"
                "EDIT", "EDIT_ATTRIBUTES", "CONFIGURE" -> "Edición de atributos"
                "DEACTIVATE" -> "Desactivación"
                "REACTIVATE" -> "Reactivación"
                "ADD_IMAGE", "ORDER_IMAGES" -> "Cambio de fotografía"
                "DELETE" -> "Eliminación"
                "RECLASSIFY" -> "Corrección de clasificación"
                else -> "Actualización del catálogo"
            }
            // Actor and time are joined with a newline, so both lines appear in the value column
            // next to the action label.
            CatalogAttributeRow(action, "${event.optString("actor")}\n${cashTime(event.optLong("at"))}")
        }
    }
}
