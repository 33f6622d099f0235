/*
 * Maps tracking codes to Spanish labels and renders a cascading classification, brand, model and
 * variant form for a catalog item. The composable keeps only the classifications that list the
 * current mode. It narrows them family → group → type → classification, keeping the first three
 * picks in saveable local state, and writes only the final pick into values. Every edit goes to
 * onChange as a parsed copy of values, so the caller's object is not changed. When the item is not
 * new and the master flags forbid changes, the same data is shown read-only.
 */
package com.quameria.businessstarter.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

/**
 * Any unknown code, including an empty one, falls back to "Básico"; for example "PERISHABLE" gives
 * "Lotes y vencimiento".
 */
fun catalogTracking(value: String) = when (value) {
    "LOT_SERIAL" -> "Lotes y series"
    "SERIAL" -> "Series"
    "LOT" -> "Lotes"
    "PERISHABLE" -> "Lotes y vencimiento"
    else -> "Básico"
}

@Composable
fun CatalogClassificationFields(
    options: JSONObject,
    master: JSONObject,
    isNew: Boolean,
    mode: String,
    values: JSONObject,
    onChange: (JSONObject) -> Unit,
) {
    // A row with no "modes" array is dropped, because the let yields null and null == true is
    // false.
    val classifications = objectRows(options, "classifications").filter { row ->
        row.optJSONArray("modes")?.let { modes -> (0 until modes.length()).any { modes.optString(it) == mode } } == true
    }
    val selected = classifications.firstOrNull { it.optString("id") == values.optString("classificationId") }
    // These are seeded from the stored classification only on first composition; rememberSaveable
    // keeps them afterwards, so a later outside change to values does not reset family, group or
    // type.
    var family by rememberSaveable { mutableStateOf(selected?.optString("familyId").orEmpty()) }
    var group by rememberSaveable { mutableStateOf(selected?.optString("groupId").orEmpty()) }
    var type by rememberSaveable { mutableStateOf(selected?.optString("typeId").orEmpty()) }
    // A new item is always editable, whatever the master flags say.
    val classificationEditable = isNew || master.optBoolean("canChangeClassification")
    val identityEditable = isNew || master.optBoolean("canChangeIdentity")
    fun set(key: String, value: Any) = onChange(JSONObject(values.toString()).put(key, value))
    // Clears the classification and, when the identity may change, also brand, model and variant values.
    fun clear() = onChange(JSONObject(values.toString()).put("classificationId", "").apply {
        if (identityEditable) {
            put("brandId", "sin_marca")
            put("modelId", "NONE")
            put("variantAttributes", JSONObject())
        }
    })
    Text("Clasificación", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    if (classificationEditable) {
        // A new family resets group and type and clears the stored classification, which may no
        // longer belong to it; distinct removes repeats, since many classifications share one
        // family.
        FinanceChoice("Familia", family, listOf("" to "Selecciona") + classifications.map { it.optString("familyId") to it.optString("family") }.distinct(), { family = it; group = ""; type = ""; clear() })
        FinanceChoice("Grupo", group, listOf("" to "Selecciona") + classifications.filter { it.optString("familyId") == family }.map { it.optString("groupId") to it.optString("group") }.distinct(), { group = it; type = ""; clear() })
        FinanceChoice("Tipo de clasificación", type, listOf("" to "Selecciona") + classifications.filter { it.optString("familyId") == family && it.optString("groupId") == group }.map { it.optString("typeId") to it.optString("type") }.distinct(), { type = it; clear() })
        // Picking the final classification only sets its id and leaves brand, model and variants
        // as they are.
        FinanceChoice("Clasificación", values.optString("classificationId"), listOf("" to "Selecciona") + classifications.filter { it.optString("familyId") == family && it.optString("groupId") == group && it.optString("typeId") == type }.map { it.optString("id") to it.optString("label") }) { set("classificationId", it) }
    } else {
        listOf("family" to "Familia", "group" to "Grupo", "classification" to "Clasificación").forEach { (key, label) ->
            CatalogAttributeRow(label, master.catalogText(key))
        }
        Text("La clasificación se comparte con sus variantes.", style = MaterialTheme.typography.bodySmall)
    }
    // Brands are filtered by the local family state, so with a read-only classification they
    // follow the seeded family.
    val familyBrands = objectRows(options, "brands").filter { row -> row.optJSONArray("families")?.let { families -> (0 until families.length()).any { families.optString(it) == family } } == true }
    // A blank parent_id falls back to the current brandId, so such a model matches every brand;
    // for example, with brandId "acme" the test becomes "acme" == "acme".
    val familyModels = objectRows(options, "models").filter { row -> row.optString("parent_id").ifBlank { values.optString("brandId") } == values.optString("brandId") }
    if (identityEditable) {
        // Changing the brand also resets modelId to "NONE", because the model list depends on the
        // brand; "OTHER" adds a free-text brand name field.
        FinanceChoice("Marca", values.optString("brandId", "sin_marca"), familyBrands.map { it.optString("id") to it.optString("label") } + ("OTHER" to "Agregar marca")) {
            onChange(JSONObject(values.toString()).put("brandId", it).put("modelId", "NONE"))
        }
        if (values.optString("brandId") == "OTHER") {
            LabeledTextField("Nombre de la marca", values.optString("brandName")) { set("brandName", it) }
        }
        FinanceChoice("Modelo", values.optString("modelId", "NONE"), familyModels.map { it.optString("id") to it.optString("label") } + ("OTHER" to "Agregar modelo")) { set("modelId", it) }
        if (values.optString("modelId") == "OTHER") {
            LabeledTextField("Nombre del modelo", values.optString("modelName")) { set("modelName", it) }
        }
    } else {
        CatalogAttributeRow("Marca 🔒", master.catalogText("brand").ifBlank { "Sin marca" })
        CatalogAttributeRow("Modelo 🔒", master.catalogText("model").ifBlank { "Sin modelo" })
        Text("Marca, modelo y variantes forman parte de la identidad registrada.", style = MaterialTheme.typography.bodySmall)
    }
    // With no classification selected this is null, so no axis passes the filter below.
    val usedAxes = selected?.optJSONArray("axes")
    val variant = values.optJSONObject("variantAttributes") ?: JSONObject()
    objectRows(options, "axes").filter { axis -> usedAxes?.let { axes -> (0 until axes.length()).any { axes.optString(it) == axis.optString("id") } } == true }.forEach { axis ->
        val key = axis.getString("id")
        val axisLabel = axis.optString("label", key)
        val current = variant.optString(key)
        if (identityEditable) {
            FinanceChoice(axisLabel, current, listOf("" to "Sin configurar") + objectRows(axis, "values").map { it.optString("id") to it.optString("label") }) {
                val next = JSONObject(variant.toString())
                // Choosing "Sin configurar" removes the key instead of storing an empty value.
                if (it.isBlank()) next.remove(key) else next.put(key, it)
                set("variantAttributes", next)
            }
        } else if (current.isNotBlank()) {
            // When the stored id has no matching value, the raw id is shown instead of a label.
            CatalogAttributeRow("$axisLabel 🔒", objectRows(axis, "values").firstOrNull { it.optString("id") == current }?.optString("label") ?: current)
        }
    }
    // This warning appears when no classification lists the current mode.
    if (classifications.isEmpty()) {
        Text(
            "Actualiza el catálogo para cargar sus clasificaciones.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
