package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Restaurant
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.food.FoodProduct
import com.quameria.businessstarter.food.FoodQuantity
import com.quameria.businessstarter.food.FoodState
import com.quameria.businessstarter.inventory.InventoryAction
import org.json.JSONObject

// The restaurant's catalog, recipes and production screens (FOOD_CATALOG, FOOD_RECIPES, PRODUCTION).

/** The food catalog: products with their stock, the product editor, stock counts, waste and entries. */
@Composable
fun FoodInventoryScreen(
    state: FoodState,
    snapshot: AppSnapshot,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onInventory: (InventoryAction, (Result<String>) -> Unit) -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onAdjustStock: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onRecipes: () -> Unit,
    onProduction: () -> Unit,
    onDelete: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    catalogMode: Boolean = false,
    onBack: () -> Unit,
) = Page("Catálogo de alimentos", "Productos, ingredientes y preparaciones de tu cocina.", onBack = onBack) {
    FoodBoundary(state, onRetry) { ctx ->
        var detail by remember { mutableStateOf<String?>(null) }
        var editing by remember { mutableStateOf<FoodProduct?>(null) }
        var creating by remember { mutableStateOf(false) }
        var stock by remember { mutableStateOf<Pair<FoodProduct, String>?>(null) }
        var history by remember { mutableStateOf<FoodProduct?>(null) }
        state.notice?.let { Banner(it, BannerKind.INFO) }
        state.error?.let { Banner(it, BannerKind.ERROR) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onRecipes, Modifier.weight(1f)) { Text("Recetas") }
            OutlinedButton(onProduction, Modifier.weight(1f)) { Text("Producción") }
        }
        if (ctx.permits("catalog")) PrimaryButton("Nuevo producto", "Crear un producto del catálogo") { creating = true }
        if (ctx.products.isEmpty()) EmptyState("Tu catálogo está vacío", "Crea tus platos, bebidas e ingredientes para vender y controlar existencias.")
        ctx.products.forEach { product ->
            FoodLink(product.name, "${catalogNature(product.nature)} · ${FoodQuantity.display(product.quantity)} ${foodUnitLabel(product.unit)}", Icons.Outlined.Restaurant) { detail = product.id }
            if (ctx.permits("inventory") && product.mode.name != "NO_STOCK") Row {
                listOf("COUNT" to "Contar", "WASTE" to "Merma", if (product.mode.name == "MANUAL_FINISHED") "MANUAL_FINISHED" to "Ingresar" else "PURCHASE" to "Ingresar")
                    .forEach { (kind, label) -> TextButton({ stock = product to kind }) { Text("$label · ${product.name}") } }
                TextButton({ history = product }) { Text("Historial · ${product.name}") }
            }
        }
        ctx.products.firstOrNull { it.id == detail }?.let { product ->
            FoodItemDetail(product, ctx, snapshot.items.firstOrNull { it.id == product.id }, onDismiss = { detail = null }) { action ->
                if (action == "edit") { detail = null; editing = product }
            }
        }
        if (creating || editing != null) FoodProductEditor(ctx, editing, editing?.let(::isMenuProduct) ?: false, onSubmit, onInventory,
            foodState = state, onRefresh = onRefresh, onDismiss = { creating = false; editing = null })
        stock?.let { (product, kind) -> FoodStockEditor(ctx, product, kind, onAdjustStock) { stock = null } }
        history?.let { product -> FoodItemHistory(product, snapshot, onInventory) { history = null } }
    }
}

/** Published and draft recipes by section; new ones start from a reference sheet. */
@Composable
fun FoodRecipesScreen(
    state: FoodState,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onCatalog: () -> Unit,
    onProduction: () -> Unit,
) = Page("Recetas", "Lo que consume cada plato y cada preparación base.", { TextButton(onProduction) { Text("Producción") } }, onCatalog) {
    FoodBoundary(state, onRetry) { ctx ->
        var section by rememberSaveable { mutableStateOf(FoodRecipeSection.RECIPE) }
        var references by remember { mutableStateOf(false) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(section == FoodRecipeSection.RECIPE, { section = FoodRecipeSection.RECIPE }, { Text("Recetas") })
            FilterChip(section == FoodRecipeSection.BASE, { section = FoodRecipeSection.BASE }, { Text("Preparaciones base") })
        }
        if (ctx.permits("recipe")) PrimaryButton("Usar una ficha de referencia", "Crear una receta desde una ficha") { references = true }
        val visible = ctx.recipes.filter { recipe ->
            val base = ctx.products.firstOrNull { it.id == recipe.productItemId }?.nature == "PREPARATION"
            if (section == FoodRecipeSection.BASE) base else !base
        }
        if (visible.isEmpty()) EmptyState("Sin recetas", "Parte de una ficha de referencia y vincula tus ingredientes.")
        visible.forEach { recipe ->
            SectionTitle(recipe.name, "${if (recipe.status in setOf("PUBLISHED", "PUBLICADA")) "Publicada" else "Borrador"} · rinde ${FoodQuantity.display(recipe.yieldQuantity)}")
            recipe.components.forEach { c ->
                InfoRow(ctx.products.firstOrNull { it.id == c.itemId }?.name ?: c.itemId, "${FoodQuantity.display(c.quantity)} ${foodUnitLabel(c.unit)}")
            }
        }
        if (references) FoodRecipeReferenceSheet(ctx, onSubmit, onRefresh) { references = false }
    }
}

/** Recorded productions, manual preparation, batches sent for approval and the approvals queue. */
@Composable
fun FoodProductionScreen(
    state: FoodState,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onRecipes: () -> Unit,
) = Page("Producción", "Lo preparado, lo que consumió y lo que espera aprobación.", { TextButton(onRecipes) { Text("Recetas") } }) {
    FoodBoundary(state, onRetry) { ctx ->
        var manual by remember { mutableStateOf<Boolean?>(null) }
        state.notice?.let { Banner(it, BannerKind.INFO) }
        if (ctx.permits("inventory")) {
            PrimaryButton("Registrar preparación", "Registrar una preparación manual") { manual = false }
            OutlinedButton({ manual = true }, Modifier.fillMaxWidth()) { Text("Enviar lote a aprobación") }
        }
        SectionTitle("Aprobaciones")
        if (rows(state.inventoryContext, "productionApprovals").isEmpty()) Text("No hay lotes pendientes.", style = MaterialTheme.typography.bodySmall)
        MobileProductionApprovals(state.inventoryContext, onSubmit)
        SectionTitle("Producción registrada")
        if (ctx.productions.isEmpty()) Text("Todavía no registras producción.", style = MaterialTheme.typography.bodySmall)
        ctx.productions.forEach { production ->
            FoodLink(production.name, "${production.status} · ${FoodQuantity.display(production.good ?: production.planned)}", Icons.Outlined.Inventory2) {}
            FoodProductionTrackingSummary(production.raw.optJSONArray("outputTracking"))
        }
        manual?.let { review -> FoodManualProduction(ctx, onSubmit, review) { manual = null; onRefresh() } }
    }
}

