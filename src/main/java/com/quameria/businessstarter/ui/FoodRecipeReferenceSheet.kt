/*
 * Shows a browsable list of recipe reference sheets read from a bundled JSON asset, filtered by
 * family chips and a search text. It lets the user open one sheet to see its components and notes
 * and, when allowed, turn it into a private recipe draft. The sheet switches among three views by
 * local state: the list while nothing is selected, the detail view once a reference is selected,
 * and the adaptation form while adapting is set. The adaptation form links each reference
 * component to one of the business's own products with a compatible unit, builds a JSON payload
 * and hands it to onSubmit under "food.recipe.save". The Result passed back to that callback
 * either closes the form or shows its error message.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.CreditCard
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.RestaurantMenu
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SoupKitchen
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.R
import com.quameria.businessstarter.food.FoodContext
import com.quameria.businessstarter.food.FoodProduct
import com.quameria.businessstarter.food.FoodQuantity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Hosts all three views in one composable, so backing out of the form or the detail view returns
 * to the previous view, and only the list's dismiss reaches onDismiss.
 */
@Composable
fun FoodRecipeReferenceSheet(
    ctx: FoodContext,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onPlan: () -> Unit,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // The asset is read and parsed once and kept across recompositions; a missing file, malformed
    // JSON or a missing "references" key throws during composition.
    val references = remember {
        val data = JSONObject(
            context.assets.open("food_recipe_references.json").bufferedReader().use { it.readText() }
        )
        val array = data.getJSONArray("references")
        (0 until array.length()).map { array.getJSONObject(it) }
    }
    // A null selection means the list view; adapting only matters once a reference is selected.
    var selected by remember { mutableStateOf<JSONObject?>(null) }
    var adapting by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var family by remember { mutableStateOf("ALL") }
    // Copied into a plain local because a delegated state property cannot be smart-cast after the
    // null check.
    val current = selected
    if (current == null) {
        // A reference passes when the chosen family matches exactly, or is the "ALL" sentinel, and
        // the query is blank or found case-insensitively in its name or family; with "ALL" and
        // query "pan", every reference whose name or family contains "Pan" or "PAN" is kept.
        val visible = references.filter { recipe ->
            (family == "ALL" || recipe.optString("family") == family) && (query.isBlank() ||
                recipe.optString("name").contains(query, ignoreCase = true) ||
                recipe.optString("family").contains(query, ignoreCase = true))
        }
        InventoryModal("Fichas para tu cocina", onDismiss) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Buscar platos o preparaciones") },
                leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(18.dp)
            )
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each pair is the family value compared against the JSON "family" field, then the
                // chip label; "ALL" bypasses the family check entirely.
                listOf("ALL" to "Todas", "Platos, bebidas y repostería" to "Recetas",
                    "Preparaciones base" to "Preparaciones base").forEach { (value, title) ->
                    FilterChip(
                        selected = family == value,
                        onClick = { family = value },
                        label = { Text(title, maxLines = 1) },
                        leadingIcon = {
                            Icon(
                                if (value == "Preparaciones base") Icons.Outlined.SoupKitchen
                                else if (value == "ALL") Icons.Outlined.Tune else Icons.Outlined.RestaurantMenu,
                                null,
                                Modifier.size(18.dp)
                            )
                        }
                    )
                }
            }
            // Only an empty-state message is added here; the loop below simply renders no rows in
            // that case.
            if (visible.isEmpty()) {
                EmptyState("No encontramos fichas", "Prueba otro nombre o cambia el filtro.")
            }
            visible.forEach { recipe ->
                ReferenceRecipeRow(recipe) { selected = recipe }
            }
        }
        // Returning early keeps the detail view from also being composed under the list.
        return
    }
    // The form replaces the detail view; dismissing it clears only adapting, so the same
    // reference's detail reappears.
    if (adapting) {
        AdaptFoodReference(ctx, current, onSubmit) { adapting = false }
        return
    }
    // Dismissing the detail clears the selection and returns to the list, not out of the sheet.
    InventoryModal(current.optString("name"), { selected = null }) {
        Image(
            painterResource(
                if (current.optString("family") == "Preparaciones base") R.drawable.recipe_base_empty_hero
                else R.drawable.recipe_explore_hero
            ),
            null,
            Modifier.fillMaxWidth().height(155.dp),
            contentScale = ContentScale.Fit
        )
        Text(current.optString("description"), fontWeight = FontWeight.SemiBold)
        // Unlike the optString reads, getJSONArray and getString throw if a reference lacks
        // components or a component lacks name, quantity or unit.
        val components = current.getJSONArray("components")
        for (index in 0 until components.length()) {
            val component = components.getJSONObject(index)
            InfoRow(component.getString("name"), component.getString("quantity") + " " + component.getString("unit"))
        }
        Text(current.optString("notes"), style = MaterialTheme.typography.bodyMedium)
        Text(
            "Referencia del manual. Consultarla o guardarla como borrador no crea existencias ni consumos.",
            style = MaterialTheme.typography.bodySmall
        )
        // The adaptation form is offered only when automation is enabled and the context permits
        // "recipe"; otherwise the button routes to onPlan.
        if (ctx.automationEnabled && ctx.permits("recipe")) {
            Button({ adapting = true }, Modifier.fillMaxWidth()) {
                Icon(Icons.Outlined.MenuBook, null); Text("Usar como plantilla")
            }
        } else {
            OutlinedButton(onPlan, Modifier.fillMaxWidth()) {
                Icon(Icons.Outlined.CreditCard, null); Text("Activar borradores asistidos")
            }
        }
    }
}

/**
 * Renders one list card; whether a reference is a base preparation decides both the thumbnail tint
 * and image and the type label.
 */
@Composable
private fun ReferenceRecipeRow(recipe: JSONObject, onClick: () -> Unit) {
    val base = recipe.optString("family") == "Preparaciones base"
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
        shape = RoundedCornerShape(19.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(1.dp)
    ) {
        Row(Modifier.padding(12.dp), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
            Surface(
                Modifier.size(68.dp),
                RoundedCornerShape(15.dp),
                color = if (base) Color(0xFFFFE9E6) else Color(0xFFF4EAF0)
            ) {
                Image(
                    painterResource(
                        if (base) R.drawable.recipe_base_empty_hero
                        else R.drawable.recipe_explore_hero
                    ),
                    null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop
                )
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    recipe.optString("name"),
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                Text(
                    if (base) "Preparación base" else "Receta",
                    color = Color(0xFF800020),
                    style = MaterialTheme.typography.labelMedium
                )
                // optString yields an empty string for a missing key, so references without a
                // yield quantity show no yield line; "2" with unit "l" reads "Rinde 2 l".
                val yield = recipe.optString("yieldQuantity").takeIf { it.isNotBlank() }
                if (yield != null) {
                    Text(
                        "Rinde " + yield + " " + recipe.optString("yieldUnit"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Icon(
                Icons.Outlined.ChevronRight,
                "Abrir " + recipe.optString("name"),
                tint = Color(0xFF800020)
            )
        }
    }
}

// Serving-style yield units are counted as "unidad"; anything else keeps its own unit.
private fun referenceUnit(value: String) =
    when (value.lowercase()) { "pastel", "unidad", "unidades", "pizza", "porciones" -> "unidad"; "l" -> "l"; "plato" -> "plato"; else -> value }

/**
 * Groups units so a component can match products measured differently: "kg" and "g" both give
 * "mass", "ml" and "litro" give "volume". Any other unit is compared as its lowercased text, so
 * "Taza" only matches "taza".
 */
private fun unitFamily(value: String): String = when (value.lowercase()) {
    "mililitro", "l", "ml", "litro" -> "volume"
    "gramo", "g", "kg", "lb", "oz", "onza", "libra", "kilogramo" -> "mass"
    else -> value.lowercase()
}

/**
 * Holds the draft form; its state lives only while the form is shown, because the parent stops
 * composing it when adapting is cleared.
 */
@Composable
private fun AdaptFoodReference(
    ctx: FoodContext,
    recipe: JSONObject,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onDismiss: () -> Unit
) {
    // Form fields start from the reference; getString throws if name or yieldQuantity is missing.
    var name by remember { mutableStateOf(recipe.getString("name")) }
    var output by remember { mutableStateOf("") }
    var yieldQuantity by remember { mutableStateOf(recipe.getString("yieldQuantity")) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Eligible outputs must use exactly this unit; a reference yielding "porciones" becomes
    // "unidad", so only products measured in "unidad" can be chosen.
    val targetUnit = referenceUnit(recipe.getString("yieldUnit"))
    val lines = remember {
        val defaultComponents = recipe.getJSONArray("components")
        (0 until defaultComponents.length()).map { defaultComponents.getJSONObject(it) }
    }
    // Keyed by component index; an absent entry means that component is not yet linked.
    val selections = remember { mutableStateMapOf<Int, String>() }
    // Quantities are pre-filled with the reference amounts as text and converted only when saving.
    val quantities = remember {
        mutableStateMapOf<Int, String>().apply {
            lines.forEachIndexed { index, line -> put(index, line.getString("quantity")) }
        }
    }
    val possibleOutputs = ctx.products.filter {
        it.active && it.nature in setOf("FINISHED", "PREPARATION") && it.unit == targetUnit
    }
    InventoryModal("Tu versión privada", onDismiss, busy, {
        InventorySaveFooter("Guardar borrador", busy, error) {
            // Every exception raised before submission, including the validation messages below,
            // is caught and shown as the error instead of submitting.
            try {
                if (name.isBlank() || output.isBlank()) {
                    throw IllegalArgumentException("Elige el producto y el nombre de tu receta.")
                }
                val components = JSONArray()
                // Save stops at the first unlinked component, naming it in the message; linked
                // ones are written with the reference unit, not the product's unit.
                lines.forEachIndexed { index, line ->
                    val itemId = selections[index].orEmpty()
                    if (itemId.isBlank()) {
                        throw IllegalArgumentException("Vincula " + line.getString("name") + " a un ingrediente de tu negocio.")
                    }
                    val item = JSONObject()
                        .put("itemId", itemId)
                        .put("quantity", FoodQuantity.decimal(quantities[index].orEmpty()))
                        .put("unit", line.getString("unit"))
                    components.put(item)
                }
                val payload = JSONObject()
                    .put("name", name)
                    .put("productItemId", output)
                    .put("yieldQuantity", FoodQuantity.decimal(yieldQuantity))
                    .put("components", components)
                    .put("steps", recipe.getString("source") + "\n" + "Adaptación privada.\n" + recipe.getString("notes"))
                // busy is raised only after the payload is fully built, so a validation failure
                // never leaves the form locked.
                busy = true
                error = null
                // The callback first releases busy, then closes the form on success or stores the
                // failure's message.
                onSubmit("food.recipe.save", payload) { result ->
                    busy = false
                    if (result.isSuccess) onDismiss()
                    result.exceptionOrNull()?.let { error = it.message }
                }
            } catch (e: Exception) { error = e.message }
        }
    }, true) {
        FoodMessage(
            "Vincula tus ingredientes",
            "No asignamos artículos por parecido de nombre. Las preparaciones enlazadas deben existir como artículos preparados de tu cocina. El borrador no activa consumos.",
            Icons.Outlined.MenuBook
        )
        LabeledTextField("Nombre de tu receta", name, { name = it })
        SimpleDropdown(
            "Producto resultante (" + targetUnit + ")",
            output,
            listOf("") + possibleOutputs.map { it.id },
            { id -> possibleOutputs.find { it.id == id }?.name ?: "Seleccionar producto" },
            { id ->
                output = id
                // Choosing an output unlinks any component that was linked to the same product,
                // because components may not use the output; the keys are collected into a
                // separate list before removing.
                selections.keys.filter { selections[it] == id }.forEach { selections.remove(it) }
            }
        )
        // Explains an empty output dropdown when the catalog has no active finished product or
        // preparation in the target unit.
        if (possibleOutputs.isEmpty()) Text(
            "Crea primero en tu catálogo un producto o preparación medido en " + targetUnit + ".",
            style = MaterialTheme.typography.bodySmall
        )
        FoodDecimal("Rendimiento útil (" + targetUnit + ")", yieldQuantity, { yieldQuantity = it }, !busy)
        // Candidates are recomputed per component: active, not the chosen output, of an
        // ingredient, preparation or resale nature, and in the same unit family; a component in
        // "ml" can link to a product in "l".
        lines.forEachIndexed { index, line ->
            val candidates = ctx.products.filter { product ->
                product.active && product.id != output && product.nature in setOf(
                    "INGREDIENT",
                    "PREPARATION",
                    "RESALE"
                ) && unitFamily(product.unit) == unitFamily(line.getString("unit"))
            }
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(line.getString("name"), fontWeight = FontWeight.Bold)
                    SimpleDropdown(
                        "Ingrediente de mi negocio",
                        selections[index].orEmpty(),
                        listOf("") + candidates.map { it.id },
                        { id -> candidates.find { it.id == id }?.name ?: "Seleccionar ingrediente" },
                        { selections[index] = it }
                    )
                    // Edits stay raw text in quantities; the amount shown in the label's unit is
                    // what gets saved.
                    FoodDecimal(
                        "Cantidad (" + line.getString("unit") + ")",
                        quantities[index].orEmpty(),
                        { quantities[index] = it },
                        !busy
                    )
                }
            }
        }
        Text(
            "Revisa porciones, rendimiento y procedimiento antes de publicar. El costo se obtiene de los registros reales del negocio.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
