package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.food.FoodPlace
import com.quameria.businessstarter.food.FoodState
import kotlin.Result
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun FoodProfileScreen(
    state: FoodState,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
) = FoodBoundary(state, onRefresh) { ctx ->
    val raw = ctx.raw
    // Reset whenever ctx.sector changes. A blank sector shows RESTAURANT as selected.
    var sector by rememberSaveable(ctx.sector) { mutableStateOf(ctx.sector.ifBlank { "RESTAURANT" }) }
    // Keyed on ctx.revision, so a new revision discards the saved toggle and rereads it from raw.
    var quick by rememberSaveable(ctx.revision) {
        // A missing operationModes array turns quick sale on and the other two modes off, because
        // each check matches the array's JSON text.
        mutableStateOf(raw.optJSONArray("operationModes")?.toString()?.contains("QUICK_SALE") ?: true)
    }
    var kitchen by rememberSaveable(ctx.revision) {
        mutableStateOf(raw.optJSONArray("operationModes")?.toString()?.contains("KITCHEN") ?: false)
    }
    var batch by rememberSaveable(ctx.revision) {
        mutableStateOf(raw.optJSONArray("operationModes")?.toString()?.contains("BATCH") ?: false)
    }
    // These use plain remember, so the busy flag, error and open editor are not restored after
    // recreation.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var editingPos by remember { mutableStateOf<FoodPlace?>(null) }
    var addingPos by remember { mutableStateOf(false) }

    var freePointId by rememberSaveable(ctx.revision) {
        mutableStateOf(raw.optJSONObject("freeCapacity")?.optString("pointOfSaleId").orEmpty())
    }
    // Defaults to the first entry warehouse that does not already supply the free point of sale.
    var freeSecondWarehouseId by rememberSaveable(ctx.revision) {
        // If no point matches freePointId, point is null and the first entry warehouse is picked.
        val point = ctx.pointsOfSale.firstOrNull { it.id == freePointId }
        mutableStateOf(ctx.entryWarehouses().firstOrNull { it.id != point?.warehouseId }?.id.orEmpty())
    }

    Page(
        "Así funciona tu negocio",
        "El rubro organiza tus accesos; no crea otra organización.",
    ) {
        InfoCard(
            "Opciones de tu rubro",
            "Cambiá solo lo que realmente cambia cómo trabajás. La operación diaria sigue siendo administrada por Inventario y Mercados.",
        ) {
            ChoiceSection("Rubro principal") {
                val sectors = mapOf(
                    "CONVENIENCE" to "Despensa",
                    "BAR_NO_KITCHEN" to "Barra sin cocina",
                    "RESTAURANT" to "Restaurante",
                    "FAST_FOOD" to "Comida rápida",
                    "BAKERY" to "Panadería / pastelería",
                    "MARKET" to "Mercado",
                    "OTHER" to "Otro negocio con comprobante",
                )
                // The card's own click does nothing. Only the radio button changes the sector.
                sectors.forEach { (value, label) ->
                    ChoiceCard(label, sector == value, {}) {
                        RadioButton(selected = sector == value, onClick = { sector = value })
                    }
                }
            }
            ChoiceSection("Operaciones activas") {
                ChoiceCard("Venta rápida", "Mostrador o caja directa", quick, { quick = !quick }) {
                    RadioButton(selected = quick, onClick = { quick = !quick })
                }
                ChoiceCard("Cocina", "Preparación, recetas y producto elaborado", kitchen, { kitchen = !kitchen }) {
                    RadioButton(selected = kitchen, onClick = { kitchen = !kitchen })
                }
                ChoiceCard("Producción por lotes", "Elaboración con insumos y producto final", batch, { batch = !batch }) {
                    RadioButton(selected = batch, onClick = { batch = !batch })
                }
            }
            error?.let { Banner(it, BannerKind.ERROR, Modifier.padding(top = 4.dp)) }
            PrimaryButton(
                "Guardar preferencias",
                "Guardar preferencias de comida",
                busy,
                Modifier.fillMaxWidth(),
                onClick = {
                    busy = true
                    error = null
                    val modes = JSONArray().apply {
                        // Modes are added in a fixed order. If none are selected, an empty array
                        // is sent.
                        if (quick) put("QUICK_SALE")
                        if (kitchen) put("KITCHEN")
                        if (batch) put("BATCH")
                    }
                    onSubmit("/api/me/food/onboarding", JSONObject().put("sector", sector).put("operationModes", modes), { submit ->
                        submit
                            .onSuccess { onRetry() }
                            .onFailure { error = "No se pudieron guardar tus operaciones. Volvé a intentar en unos minutos." }
                        // Cleared after success or failure, so the button is usable again either
                        // way.
                        busy = false
                    })
                },
            )
        }
        // This card is only built when ctx.canAdministerCapabilities is true.
        if (ctx.canAdministerCapabilities) InfoCard(
            "Caja libre sin stock",
            "Esta opción permite vender a hasta una caja por día. No descuenta inventario y solo puede activarse por una persona autorizada.",
        ) {
            // This runs on every recomposition of the card, not only when a selection changes.
            freeSecondWarehouseId = freeSecondWarehouseId.takeIf { it != freePointId }.orEmpty()
            SelectField("Punto de venta", freePointId, ctx.allPointsOfSale.associate { it.id to it.name }, { freePointId = it })
            // Options leave out the warehouse of the chosen point, so the alternative always
            // differs from that point's own warehouse.
            SelectField("Bodega alternativa", freeSecondWarehouseId, ctx.entryWarehouses().filter { it.id != ctx.allPointsOfSale.firstOrNull { point -> point.id == freePointId }?.warehouseId }.associate { it.id to it.name }, { freeSecondWarehouseId = it })
            // The label and the endpoint chosen at submit use the same FREE_SALE check, so the
            // button acts as a toggle.
            PrimaryButton(
                if (raw.optJSONArray("features")?.toString()?.contains("FREE_SALE") == true) "Desactivar caja libre" else "Activar caja libre",
                "Cambiar caja libre sin stock",
                onClick = {
                    busy = true
                    error = null
                    val free = raw.optJSONArray("features")?.toString()?.contains("FREE_SALE") == true
                    onSubmit(
                        "/api/me/food/${if (free) "disable-free-sale" else "enable-free-sale"}",
                        JSONObject()
                            .put("pointOfSaleId", freePointId)
                            .put("replacementWarehouseId", freeSecondWarehouseId)
                            .put("warehouseCount", 1)
                            .put("businessDayKey", kotlinx.datetime.Clock.System.now().epochSeconds),
                    ) { submit ->
                        submit.onSuccess { onRetry() }.onFailure { ex ->
                            error = if (ex is BackendHttpException) {
                                // The server's "error" field is shown when the body parses and the
                                // field is not blank. Otherwise the generic message for HTTP
                                // failures is used.
                                runCatching { JSONObject(ex.body).optString("error") }.getOrNull()
                                    ?.takeIf { it.isNotBlank() }
                                    ?: "No se pudo cambiar el modo de caja libre. Verificá el administrador, el POS diferente y la bodega de reemplazo."
                            } else "No se pudo cambiar el modo de caja libre. Volvé a intentar en unos minutos."
                        }
                        // Cleared after success or failure, so the button is usable again either
                        // way.
                        busy = false
                    }
                },
            )
        }
        InfoCard("Visibilidad de caja libre", "Si quedó visible dentro del edificio, cualquier fachada funcional autorizada puede usarla. No muestra otros locales.") {
            OutlinedButton(onClick = { onSubmit("/api/me/food/caja-libre-visibility", JSONObject().put("visible", true)) { s -> s.onSuccess { onRetry() }.onFailure { error = "No se pudo mostrar la caja libre sin stock. Volvé a intentar en unos minutos." } } }) { Text("Mostrar caja rápida sin stock") }
        }
        InfoCard(
            "Puntos de venta",
            "El nombre aparece en operación diaria y en la auditoría por punto. Un local no ve datos ni operaciones de los demás puntos.",
        ) {
            // Inactive points of sale are hidden and cannot be edited from here.
            ctx.pointsOfSale.filter { it.active }.forEach { point ->
                ChoiceCard(point.name, point.id) { OutlinedButton(onClick = { editingPos = point }) { Text("Editar") } }
            }
            // Shown when no point is active, even if inactive ones exist.
            if (ctx.pointsOfSale.none { it.active }) Text("Todavía no hay un punto de venta activo.", style = MaterialTheme.typography.bodySmall)
            OutlinedButton(Modifier.fillMaxWidth(), onClick = { addingPos = true }) { Text("Agregar punto de venta") }
        }
    }
    // A null editingPos with addingPos set opens the editor for a new point. Dismissing clears
    // both flags.
    if (addingPos || editingPos != null) FoodPosEditor(ctx, editingPos, onSubmit) { addingPos = false; editingPos = null }
}
