/*
 * Renders a cascading attribute form from a JSON options object, picking product or item
 * attributes by the production flag, and lets the user add a missing choice through a dialog.
 * Current values arrive as a JSONObject, and each selection goes out through onChange as a new
 * copy built by change. The levels family, group, type and classification filter each level's
 * choices by the value chosen at the level above. A new option is saved through onSubmit, kept
 * locally in added, merged with the source choices and selected at once.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import org.json.JSONObject

@Composable
fun CatalogBusinessFields(
    options: JSONObject,
    production: Boolean,
    values: JSONObject,
    onChange: (JSONObject) -> Unit,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
) {
    val scope = if (production) "PRODUCT" else "ITEM"
    val source = options.optJSONObject(
        if (production) "productAttributes" else "itemAttributes"
    ) ?: JSONObject()
    // Keyed on scope, so switching between product and item drops locally added options and an
    // option saved under one scope never shows under the other.
    var added by remember(scope) { mutableStateOf(listOf<JSONObject>()) }
    var editing by remember { mutableStateOf<JSONObject?>(null) }
    var name by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Source choices come before local ones, and distinctBy keeps the first entry per id, so a
    // source entry with the same id as a local one wins and no duplicate appears.
    val choices = (objectRows(source, "choices") + added).distinctBy { it.optString("id") }

    Text(
        if (production) "Atributos del producto" else "Atributos del ítem",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleLarge,
    )
    Text(
        "Selecciona N/A cuando no aplique.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    objectRows(source, "fields").forEach { field ->
        val fieldId = field.getString("id")
        // For example, with family set to F1 the group field lists only choices whose parent is
        // F1; fields outside the hierarchy use an empty parent, so they match only choices whose
        // parent is missing or empty.
        val parent = when (fieldId) {
            "group" -> values.optString("family")
            "type" -> values.optString("group")
            "classification" -> values.optString("type")
            else -> ""
        }
        // A dependent level stays disabled until the level above it has a non-blank value.
        val enabled = fieldId !in setOf("group", "type", "classification") || parent.isNotBlank()
        val rows = choices.filter {
            it.optString("field") == fieldId && it.optString("parent") == parent
        }
        FinanceChoice(
            field.optString("label"),
            values.optString(fieldId),
            listOf("NA" to "N/A") + rows.map { it.optString("id") to it.optString("label") } +
                listOf("ADD" to "Otro / Agregar…"),
            { id ->
                if (id == "ADD") {
                    // Holds the field and parent that the new option will belong to; a non-null
                    // value is what opens the dialog below.
                    editing = JSONObject()
                        .put("field", fieldId)
                        .put("parent", parent)
                        .put("label", field.optString("label"))
                    name = ""
                    error = null
                } else change(values, onChange, fieldId, id)
            },
            enabled,
        )
    }

    editing?.let { option ->
        AlertDialog(
            onDismissRequest = { if (!saving) editing = null },
            confirmButton = {
                TextButton(
                    enabled = !saving && name.isNotBlank(),
                    onClick = {
                        saving = true
                        error = null
                        onSubmit(
                            "food.catalog.option.save",
                            JSONObject()
                                .put("scope", scope)
                                .put("field", option.optString("field"))
                                .put("parent", option.optString("parent"))
                                .put("name", name),
                        ) { result ->
                            saving = false
                            // The returned id is stored with the trimmed name and selected at
                            // once; on failure the dialog stays open and shows the error message.
                            result.onSuccess { id ->
                                added = added + JSONObject()
                                    .put("id", id)
                                    .put("field", option.optString("field"))
                                    .put("parent", option.optString("parent"))
                                    .put("label", name.trim())
                                change(values, onChange, option.optString("field"), id)
                                editing = null
                            }.onFailure { error = it.message }
                        }
                    },
                ) { Text(if (saving) "Guardando…" else "Agregar y seleccionar") }
            },
            dismissButton = {
                TextButton(onClick = { editing = null }, enabled = !saving) { Text("Cancelar") }
            },
            title = { Text("Agregar · ${option.optString("label")}") },
            text = {
                Column {
                    OutlinedTextField(
                        value = name,
                        onValueChange = { name = it.take(100) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !saving,
                        singleLine = true,
                        label = { Text("Nombre") },
                    )
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
    }
}

// Changing a level clears the levels that depend on it.
private fun change(values: JSONObject, onChange: (JSONObject) -> Unit, field: String, id: String) {
    // Parsing the serialized text builds a new object, so the caller's values object is left
    // unchanged and onChange gets a fresh instance.
    val next = JSONObject(values.toString()).put(field, id)
    // For example, picking a new family while group and type are set removes group, type and
    // classification, because their choices depended on the old family.
    if (field == "family") {
        next.remove("group")
        next.remove("type")
        next.remove("classification")
    }
    if (field == "group") {
        next.remove("type")
        next.remove("classification")
    }
    if (field == "type") next.remove("classification")
    onChange(next)
}
