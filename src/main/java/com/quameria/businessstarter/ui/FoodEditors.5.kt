/*
 * Renders an editable food-business profile from a FoodState: sector, three operation switches, a
 * manual free-space block, and lists of points of sale and warehouses. Edits live in remembered
 * local state and leave the screen only through onSubmit, for the profile, or onCreatePos, for a
 * new counter; the screen never writes to FoodState. The remember keys tie that local state to the
 * loaded profile, so a reload that changes those profile values replaces unsaved edits. The
 * content lambda is built first and then placed in one scrolling Column.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.food.FoodContext
import com.quameria.businessstarter.food.FoodState

@Composable
fun FoodProfileScreen(
    state: FoodState,
    onBack: () -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
    onSubmit: (FoodContext?, String, Boolean, Boolean, Boolean, String, String) -> Unit,
    onCreatePos: (FoodContext?, String) -> Unit,
    onToast: (String) -> Unit
) {
    // The context can be null, for example before loading finishes; every read below either falls
    // back or sits behind a check that implies a non-null context.
    val ctx = state.context
    // Keyed on operationByLocation, so a change there resets the sector to the context value, or
    // RESTAURANT when there is none. The toggles below are keyed on operation, so they take the
    // loaded values once the context arrives.
    val sector = remember(ctx?.profile?.operationByLocation) {
        mutableStateOf(ctx?.sector ?: "RESTAURANT")
    }
    // Without a context each switch starts off, as false.
    val quick = remember(ctx?.profile?.operation) { mutableStateOf(ctx?.profile?.operation?.quickSale ?: false) }
    val kitchen = remember(ctx?.profile?.operation) { mutableStateOf(ctx?.profile?.operation?.kitchenTickets ?: false) }
    val batch = remember(ctx?.profile?.operation) { mutableStateOf(ctx?.profile?.operation?.batchProduction ?: false) }

    // addPos opens the creation dialog, and pos records the id of the last tapped point of sale.
    val addPos = remember { mutableStateOf(false) }
    val pos = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // Only an explicit true counts, so a null context or a null flag leaves the free-space block
    // hidden and skips its validation.
    val free = ctx?.manualFallback == true
    // Recomputed on each recomposition, but only the remember initializer below reads it, so it
    // matters on first composition or when the key changes.
    val selectableFreePoints = ctx?.pointsOfSale.orEmpty().filter { it.active }

    // Prefers the active point marked default, then the first active point, else an empty id. For
    // example, with active points A (not default) and B (default), B is chosen; with no active
    // points the empty id makes submit fail in free mode.
    val freePoint = remember(ctx?.profile?.operationByLocation) {
        mutableStateOf(selectableFreePoints.firstOrNull { it.defaultPoint }?.id ?: selectableFreePoints.firstOrNull()?.id.orEmpty())
    }
    // Starts from the saved second warehouse and resets under the same key as the sector.
    val freeSecondWarehouse = remember(ctx?.profile?.operationByLocation) {
        mutableStateOf(ctx?.profile?.secondWarehouseId.orEmpty())
    }

    // The point-of-sale check runs only in free mode; outside it an empty point id is passed
    // through unchanged.
    val submit: () -> Unit = {
        if (free && freePoint.value.isBlank()) {
            error.value = "Elige un mostrador de salida para el espacio manual gratuito"
        } else {
            error.value = null
            busy.value = true
            // Argument order is context, sector, batch, quick, kitchen, point id, second warehouse
            // id. Batch comes before quick here, unlike the switch order on screen.
            onSubmit(ctx, sector.value, batch.value, quick.value, kitchen.value, freePoint.value, freeSecondWarehouse.value)
            busy.value = false
        }
    }

    val content: @Composable ColumnScope.() -> Unit = {

        FoodNotice(state, onRefresh, onRetry)

        SimpleDropdown(
            label = "Rubro",
            value = sector.value,
            options = listOf("RESTAURANT", "BAKERY", "CAFE", "MIXED"),
            display = {
                when (it) {
                    "RESTAURANT" -> "Restaurante"
                    "BAKERY" -> "Panadería y pastelería"
                    "CAFE" -> "Cafetería y barra"
                    else -> "Negocio mixto"
                }
            },
            onChange = { sector.value = it }
        )

        SectionTitle("Tu operación")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Venta rápida", modifier = Modifier.weight(1f))
            Switch(checked = quick.value, onCheckedChange = { quick.value = it })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Pedidos a cocina", modifier = Modifier.weight(1f))
            Switch(checked = kitchen.value, onCheckedChange = { kitchen.value = it })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Producción para vitrina", modifier = Modifier.weight(1f))
            Switch(checked = batch.value, onCheckedChange = { batch.value = it })
        }
        Text(
            "Estas preferencias organizan el negocio. Las recetas y automatizaciones dependen de la configuración y del plan vigentes.",
            style = MaterialTheme.typography.bodySmall,
        )

        if (free) {
            FoodMessage(
                "Tu espacio Free",
                "Elige un mostrador y hasta dos bodegas para nuevas operaciones manuales. Las demás ubicaciones y los pedidos anteriores se conservan para consulta y cierre autorizado.",
                Icons.Outlined.Storefront,
            )
            // free is true only when ctx is non-null, so the non-null assertion holds inside this
            // block; the filter repeats the one used for the initial choice.
            val points = ctx!!.pointsOfSale.filter { it.active }
            // Picking another counter clears the second warehouse, because the valid second
            // choices depend on the selected counter's own warehouse.
            SimpleDropdown(
                "Mostrador para Free",
                freePoint.value,
                points.map { it.id },
                display = { id -> points.firstOrNull { it.id == id }?.name.orEmpty() },
                onChange = {
                    freePoint.value = it
                    freeSecondWarehouse.value = ""
                },
            )

            // An empty or stale id matches no active point, so the source warehouse is null and
            // the prompt text is shown instead of a name.
            val selectedPoint = points.firstOrNull { it.id == freePoint.value }
            val sourceWarehouseId = selectedPoint?.warehouseId
            val sourceWarehouseName = ctx.warehouses.firstOrNull { it.id == sourceWarehouseId }?.name
                ?: "Selecciona un mostrador"
            Text("Bodega de salida: $sourceWarehouseName")
            // The leading empty entry stands for no second warehouse and falls back to the
            // source-only label, because no warehouse has that id. Inactive warehouses and the
            // counter's own warehouse are left out, so the same warehouse can't be chosen twice.
            SimpleDropdown(
                label = "Segunda bodega (opcional)",
                value = freeSecondWarehouse.value,
                options = listOf("") + ctx.warehouses
                    .filter { it.active && it.id != sourceWarehouseId }
                    .map { it.id },
                display = { id ->
                    ctx.warehouses.firstOrNull { it.id == id }?.let { "${it.code} · ${it.name}" }
                        ?: "Solo la bodega de salida"
                },
                onChange = { freeSecondWarehouse.value = it },
                selectedLabel = { id -> ctx.warehouses.firstOrNull { it.id == id }?.code ?: "Ninguna" },
            )
        }

        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(
            onClick = submit,
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            enabled = ctx?.permits("profile") == true && !busy.value && !state.submitting,
        ) { Text(if (busy.value || state.submitting) "Guardando…" else "Guardar operación") }

        SectionTitle("Puntos de venta", "Mostradores reales vinculados a una bodega de salida.")
        InfoRow(
            "Capacidad",
            "${ctx?.pointsOfSale?.count { it.active } ?: 0} / ${ctx?.pointOfSaleLimit?.toString() ?: "Sin máximo"}",
        )
        ctx?.pointsOfSale.orEmpty().forEach { point ->
            val warehouse = ctx!!.warehouses.firstOrNull { it.id == point.warehouseId }?.name ?: "Revisar ubicación"
            // Every point is listed, inactive ones included, and a point whose warehouse is
            // missing shows a review label. Tapping only stores its id in pos.
            FoodLink(
                point.name,
                "$warehouse · ${if (point.active) "Activo" else "Inactivo"}",
                Icons.Outlined.Storefront,
            ) { pos.value = point.id }
        }
        if (ctx?.permits("pos") == true) {
            // Smart casts on ctx work here because the permits check above already required a
            // non-null context.
            val posLimit = ctx.pointOfSaleLimit
            // Only active points count against the limit, and a null limit means no maximum. With
            // a limit of 2, two active points plus one inactive point disable the button.
            val canCreatePos = posLimit == null || (ctx.pointsOfSale.count { it.active }) < posLimit
            OutlinedButton(
                onClick = { addPos.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = canCreatePos,
            ) { Text("Nuevo mostrador") }
        }
        if (addPos.value) {
            // Remembered inside the conditional, so the name is discarded when the dialog closes
            // and starts empty each time it opens.
            val posName = remember { mutableStateOf("") }
            // Confirm sends the trimmed name and closes the dialog without waiting for a result;
            // it is enabled only while the field is non-blank.
            AlertDialog(
                onDismissRequest = { addPos.value = false },
                title = { Text("Nuevo mostrador") },
                text = { LabeledTextField("Nombre", posName.value, { posName.value = it }) },
                confirmButton = { Button({ onCreatePos(ctx, posName.value.trim()); addPos.value = false }, enabled = posName.value.isNotBlank()) { Text("Crear") } },
                dismissButton = { TextButton({ addPos.value = false }) { Text("Cancelar") } },
            )
        }

        SectionTitle("Bodegas de tu organización")
        InfoRow("Capacidad", "${ctx?.warehouses?.size ?: 0} / ${ctx?.warehouseLimit?.toString() ?: "Sin máximo"}")
        ctx?.warehouses.orEmpty().forEach { InfoRow(it.name, "Ubicación real") }
        Text(
            "Ingredientes, preparaciones y terminado son vistas del inventario. No consumen una bodega adicional por su nombre.",
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(28.dp))
    }
    // Vertical scrolling wraps the whole editor, and the horizontal padding is applied inside the
    // scroll.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp), content = content)

}
