/*
 * Renders the food-module editors and profile screen, turns their text fields into JSON request
 * bodies and hands each body to a caller-supplied onSubmit or onInventory callback. The stock
 * editor keeps its field values in MutableState holders and passes the same instances to both the
 * modal content and the save footer, so values typed in the content are what submitFoodStock reads
 * on confirm. Submitting validates first, then sets busy, then calls the callback, whose result
 * clears busy and either dismisses the dialog or stores an error message. The profile screen also
 * edits sector and operation modes, the free cash-box option and points of sale, and the history
 * modal lists a product's ledger movements with paging.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FactCheck
import androidx.compose.material.icons.outlined.Input
import androidx.compose.material.icons.outlined.Inventory
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.food.FoodBalance
import com.quameria.businessstarter.food.FoodContext
import com.quameria.businessstarter.food.FoodPlace
import com.quameria.businessstarter.food.FoodProduct
import com.quameria.businessstarter.food.FoodQuantity
import com.quameria.businessstarter.food.FoodState
import com.quameria.businessstarter.inventory.InventoryAction
import java.math.BigDecimal
import java.time.LocalDate
import kotlin.Result
import org.json.JSONArray
import org.json.JSONObject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Card
import com.quameria.businessstarter.data.InventoryMovementRecord
import com.quameria.businessstarter.inventory.InventoryExporter

/**
 * Full-width, single-line field with a decimal keyboard; it passes raw text through unparsed, so
 * callers must parse and validate the value themselves.
 */
@Composable
fun FoodDecimal(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean = true
) {
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        enabled = enabled,
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth()
    )
}

/**
 * Maps known Spanish unit names to short symbols, for example "libra" to "lb"; any other unit
 * string is returned unchanged.
 */
fun foodUnitLabel(unit: String): String = when (unit) {
    "gramo" -> "g"
    "mililitro" -> "ml"
    "libra" -> "lb"
    "litro" -> "L"
    "kilogramo" -> "kg"
    else -> unit
}

/**
 * Stock entry dialog whose kind picks the title, visible fields and backend operation: "COUNT",
 * "WASTE", "MANUAL_FINISHED", and any other value is handled as a purchase. All field state lives
 * here and the same holders are given to footer and content.
 */
@Composable
fun FoodStockEditor(
    ctx: FoodContext,
    p: FoodProduct,
    kind: String,
    onSubmit: (kind: String, payload: JSONObject, onFinish: (Result<String>) -> Unit) -> Unit,
    onDismiss: () -> Unit
) {
    // rememberSaveable keeps typed text across configuration changes, unlike busy and error below,
    // which use plain remember.
    var lotCode = rememberSaveable { mutableStateOf("") }
    var expiresOn = rememberSaveable { mutableStateOf("") }
    val warehouses = ctx.entryWarehouses()
    // Starts on the first entry warehouse, or an empty id when there are none; an empty id is then
    // rejected by the availability check in submitFoodStock.
    var warehouseId = rememberSaveable { mutableStateOf(warehouses.firstOrNull()?.id.orEmpty()) }
    var quantity = rememberSaveable { mutableStateOf("") }
    // Defaults to "1", so the received amount equals the typed quantity until a factor is entered.
    var presentation = rememberSaveable { mutableStateOf("1") }
    var unitCost = rememberSaveable { mutableStateOf("") }
    var reference = rememberSaveable { mutableStateOf("") }
    var reason = rememberSaveable { mutableStateOf("") }
    var busy = remember { mutableStateOf(false) }
    var error = remember { mutableStateOf<String?>(null) }
    val title = when (kind) {
        "MANUAL_FINISHED" -> "Ingresar terminado real"
        "COUNT" -> "Registrar conteo"
        "WASTE" -> "Registrar merma"
        else -> "Registrar compra"
    }
    // Balance of the selected warehouse, read again on each recomposition so it follows the
    // dropdown; a count takes its ledger sequence from here.
    val balance = p.at(warehouseId.value)
    // Received amount = quantity x presentation factor; null while either field is not a valid number.
    val received = runCatching {
        FoodQuantity.decimal(quantity.value, kind == "COUNT")
            .toBigDecimal()
            .multiply(BigDecimal(FoodQuantity.decimal(presentation.value)))
    }.getOrNull()
    // Only quantity, reason and cost count as entered input; reference, lot and expiry text do not
    // affect this flag.
    val hasInput = quantity.value.isNotBlank() ||
        reason.value.isNotBlank() ||
        unitCost.value.isNotBlank()

    InventoryModal(
        title,
        onDismiss,
        busy.value,
        {
            // Footer receives the same holders as the content, so its confirm action sees current
            // edits and can set busy and error.
            FoodStockSaveFooter(
                ctx = ctx,
                availableWarehouses = warehouses,
                warehouse = warehouseId,
                quantity = quantity,
                kind = kind,
                p = p,
                reason = reason,
                balance = balance,
                factor = presentation,
                reference = reference,
                expiresOn = expiresOn,
                lotCode = lotCode,
                cost = unitCost,
                onSubmit = onSubmit,
                onDismiss = onDismiss,
                busy = busy,
                error = error
            )
        },
        hasInput
    ) {
        // Content edits the shared holders directly; received is the preview computed above.
        InventoryModalContent(
            product = p,
            availableWarehouses = warehouses,
            context = ctx,
            warehouse = warehouseId,
            kind = kind,
            balance = balance,
            quantity = quantity,
            factor = presentation,
            received = received,
            cost = unitCost,
            reference = reference,
            lotCode = lotCode,
            expiresOn = expiresOn,
            reason = reason,
            busy = busy
        )
    }
}

// Save footer of the food stock editor; confirming it submits the stock movement.
@Composable
private fun FoodStockSaveFooter(
    ctx: FoodContext,
    availableWarehouses: List<FoodPlace>,
    warehouse: MutableState<String>,
    quantity: MutableState<String>,
    kind: String,
    p: FoodProduct,
    reason: MutableState<String>,
    balance: FoodBalance?,
    factor: MutableState<String>,
    reference: MutableState<String>,
    expiresOn: MutableState<String>,
    lotCode: MutableState<String>,
    cost: MutableState<String>,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Reading through delegates subscribes this footer to busy and error, so it recomposes when a
    // submission starts, ends or fails.
    val saveableBusy by busy
    val saveableError by error
    InventorySaveFooter(
        "Confirmar registro",
        saveableBusy,
        saveableError,
        {
            // Runs validation and submission on confirm; all outcomes are reported through busy,
            // error and onDismiss.
            submitFoodStock(
                ctx = ctx,
                availableWarehouses = availableWarehouses,
                kind = kind,
                p = p,
                balance = balance,
                onSubmit = onSubmit,
                warehouse = warehouse,
                quantity = quantity,
                reason = reason,
                factor = factor,
                reference = reference,
                expiresOn = expiresOn,
                lotCode = lotCode,
                cost = cost,
                busy = busy,
                error = error,
                onDismiss = onDismiss,
            )
        },
    )
}

/**
 * Validates the form, builds the body and operation name, then submits. Any exception thrown
 * during validation or parsing, from check, require, number parsing or date parsing, lands in the
 * catch below, so nothing is sent and the message is stored in error. busy becomes true only after
 * validation passes, and the callback resets it whatever the outcome.
 */
private fun submitFoodStock(
    ctx: FoodContext,
    availableWarehouses: List<FoodPlace>,
    kind: String,
    p: FoodProduct,
    balance: FoodBalance?,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    warehouse: MutableState<String>,
    quantity: MutableState<String>,
    reason: MutableState<String>,
    factor: MutableState<String>,
    reference: MutableState<String>,
    expiresOn: MutableState<String>,
    lotCode: MutableState<String>,
    cost: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    onDismiss: () -> Unit,
) {
    try {
        // check throws IllegalStateException, which the Exception catch below also handles.
        check(ctx.permits("inventory")) { "No tienes permiso para registrar movimientos." }
        // Selected id must be one of the offered warehouses; this also rejects the empty id used
        // when no entry warehouse exists.
        require(availableWarehouses.any { it.id == warehouse.value }) {
            "Selecciona una ubicación habilitada para esta operación."
        }
        // Parsed once with the same COUNT flag as the preview and the difference row.
        val q = FoodQuantity.decimal(quantity.value, kind == "COUNT")
        // Fields common to all three operations; each branch below adds its own keys.
        val body = JSONObject().put("itemId", p.id).put("warehouseId", warehouse.value).put("quantity", q)
        val op = when (kind) {
            "COUNT" -> {
                // Matches the "Motivo obligatorio" label shown for counts.
                require(reason.value.isNotBlank()) { "Explica el motivo del conteo." }
                // El conteo exige un corte de inventario ya consultado.
                val cursor = balance?.sequence
                    ?: throw IllegalArgumentException("Actualiza para consultar el corte de inventario antes de contar.")
                // A missing balance and a negative sequence both give the same message; zero is
                // accepted.
                require(cursor >= 0) { "Actualiza para consultar el corte de inventario antes de contar." }
                // Sends the sequence of the balance the user saw, which ties the counted quantity
                // to that ledger position.
                body.put("expectedLedgerSequence", cursor)
                    .put("reason", reason.value)
                "food.count"
            }
            "WASTE" -> {
                // Matches the mandatory reason label shown for waste.
                require(reason.value.isNotBlank()) { "Indica el motivo de la merma." }
                body.put("reason", reason.value)
                "food.waste"
            }
            else -> {
                // Only MANUAL_FINISHED keeps its name; every other kind reaching this branch is
                // sent as PURCHASE.
                val receiptKind = if (kind == "MANUAL_FINISHED") "MANUAL_FINISHED" else "PURCHASE"
                // The reason field is labelled "Nota" for receipts and is sent under the note key.
                body.put("kind", receiptKind)
                    .put("presentationFactor", FoodQuantity.decimal(factor.value))
                    .put("reference", reference.value)
                    .put("note", reason.value)
                // Expiry is optional, but when given it requires a lot code and must parse as an
                // ISO yyyy-MM-dd date; the parsed value is discarded, so the parse only validates.
                if (expiresOn.value.isNotBlank()) {
                    require(lotCode.value.isNotBlank()) { "Indica el lote." }
                    LocalDate.parse(expiresOn.value)
                }
                // Lot and expiry are always sent trimmed, as empty strings when left blank.
                body.put("lotCode", lotCode.value.trim()).put("expiresOn", expiresOn.value.trim())
                // totalCost appears only when a cost was typed; without it the content text calls
                // the cost pending.
                if (cost.value.isNotBlank()) {
                    body.put("totalCost", FoodQuantity.decimal(cost.value, true))
                }
                "food.receipt"
            }
        }
        // Set only after every check passed, so a validation error leaves the form editable.
        busy.value = true
        error.value = null
        // busy is cleared on both outcomes; success closes the dialog and failure keeps it open
        // with the message.
        onSubmit(op, body) { result ->
            busy.value = false
            result.onSuccess { onDismiss() }
            result.onFailure { error.value = it.message }
        }
    } catch (t: Exception) {
        error.value = t.message
    }
}

/**
 * Read and write helpers that operate directly on the value of the holder passed in.
 */
private fun readReference(reference: MutableState<String>): String {
    return reference.value
}

private fun writeReference(reference: MutableState<String>, value: String) {
    reference.value = value
}

private fun readReason(reason: MutableState<String>): String {
    return reason.value
}

private fun writeReason(reason: MutableState<String>, value: String) {
    reason.value = value
}

private fun readBusy(busy: MutableState<Boolean>): Boolean {
    return busy.value
}

private fun writeBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun readError(error: MutableState<String?>): String? {
    return error.value
}

private fun writeError(error: MutableState<String?>, value: String?) {
    error.value = value
}

private fun readWarehouse(warehouse: MutableState<String>): String {
    return warehouse.value
}

private fun writeWarehouse(warehouse: MutableState<String>, value: String) {
    warehouse.value = value
}

/**
 * Editor body whose fields depend on kind. COUNT shows the recorded balance and the difference,
 * purchase and manual-finished receipts show factor, cost, reference, lot and expiry, and WASTE
 * shows only quantity and reason. Only the decimal and money fields receive the !busy enabled
 * flag.
 */
@Composable
fun ColumnScope.InventoryModalContent(
    product: FoodProduct,
    availableWarehouses: List<FoodPlace>,
    context: FoodContext,
    warehouse: MutableState<String>,
    kind: String,
    balance: FoodBalance?,
    quantity: MutableState<String>,
    factor: MutableState<String>,
    received: BigDecimal?,
    cost: MutableState<String>,
    reference: MutableState<String>,
    lotCode: MutableState<String>,
    expiresOn: MutableState<String>,
    reason: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    Text(product.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
    // Options are the ids of the available warehouses, but labels are looked up in all context
    // warehouses; an id with no match gets an empty label.
    SimpleDropdown(
        "Bodega",
        warehouse.value,
        availableWarehouses.map(FoodPlace::id),
        { id -> context.warehouses.firstOrNull { it.id == id }?.let { "${it.code} · ${it.name}" }.orEmpty() },
        { warehouse.value = it },
        selectedLabel = { id -> context.warehouses.firstOrNull { it.id == id }?.code.orEmpty() },
    )
    if (kind == "COUNT") {
        FoodMessage("Un conteo no reemplaza el saldo a ciegas", "El servidor revisará los movimientos posteriores al corte. Si hubo cambios, conserva este conteo y actualiza antes de confirmar.", Icons.Outlined.FactCheck, Color(0xFFFFF3D6))
        // Shows the balance quantity read at the cutoff, with the product's unit symbol.
        InfoRow("Saldo registrado al corte", "${FoodQuantity.display(balance?.quantity)} ${foodUnitLabel(product.unit)}")
    }
    if (kind == "MANUAL_FINISHED") {
        FoodMessage("Solo lo que ya está preparado", "Una meta de producción no es existencia. Este registro ingresa terminado real sin descontar ingredientes.", Icons.Outlined.Inventory)
    }
    // Count quantity is the physically counted amount, so its label carries the unit.
    FoodDecimal(if (kind == "COUNT") "Cantidad física (${foodUnitLabel(product.unit)})" else "Cantidad", quantity.value, { quantity.value = it }, !busy.value)
    // Factor, cost, reference, lot and expiry apply only to receipts.
    if (kind !in setOf("COUNT", "WASTE")) {
        FoodDecimal("Unidades base por presentación", factor.value, { factor.value = it }, !busy.value)
        Text("Ejemplo: si compras un saco de 50 lb y este ingrediente se controla en libras, escribe 50. No convierte masa a volumen.", style = MaterialTheme.typography.bodySmall)
        // Hidden while received is null; stripTrailingZeros turns 100.00 into "100".
        if (received != null) FoodMessage("Cantidad a ingresar", "${received.stripTrailingZeros().toPlainString()} ${foodUnitLabel(product.unit)}", Icons.Outlined.Input, Color(0xFFE4F3EC))
        FoodMoney("Costo total inventariable (opcional)", cost.value, { cost.value = it }, !busy.value)
        Text("Sin costo declarado: costo pendiente. Registrar esta entrada no confirma un pago al proveedor.", style = MaterialTheme.typography.bodySmall)
        LabeledTextField("Documento o referencia", reference.value, { reference.value = it })
        LabeledTextField("Lote (opcional)", lotCode.value, { lotCode.value = it })
        DateInput("Caducidad · AAAA-MM-DD", expiresOn.value, { expiresOn.value = it }, supporting = "Registra la fecha real para recibir alertas antes del vencimiento.")
    }
    // Counted minus recorded: counting 8 against a balance of 10 shows -2; the row is hidden when
    // either value fails to parse.
    if (kind == "COUNT" && balance?.quantity != null) {
        val difference = runCatching {
            BigDecimal(FoodQuantity.decimal(quantity.value, true)).subtract(BigDecimal(balance.quantity))
        }.getOrNull()
        if (difference != null) InfoRow("Diferencia a revisar", "${difference.stripTrailingZeros().toPlainString()} ${foodUnitLabel(product.unit)}")
    }
    // The label marks the reason mandatory exactly for the two kinds whose submit path requires
    // it.
    LabeledTextField(if (kind in setOf("COUNT", "WASTE")) "Motivo obligatorio" else "Nota", reason.value, { reason.value = it }, singleLine = false)
    // Waste guidance text appears only for this kind.
    if (kind == "WASTE") {
        Text("Ejemplos: vencido, derrame, dañado o preparación fallida. No se registra automáticamente como venta ni como robo.", style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Profile screen drawn inside FoodBoundary, which supplies ctx. Selections keyed on ctx.revision
 * reset to the server values when the revision changes, and the sector resets when ctx.sector
 * changes.
 */
@Composable
fun FoodProfileScreen(
    state: FoodState,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onRefresh: () -> Unit,
    onRetry: () -> Unit,
) = FoodBoundary(state, onRefresh) { ctx ->
    val raw = ctx.raw
    // A blank stored sector starts as RESTAURANT.
    var sector by rememberSaveable(ctx.sector) { mutableStateOf(ctx.sector.ifBlank { "RESTAURANT" }) }
    // Modes are found by substring search over the JSON text of the array; with no array, quick
    // sale starts on and kitchen and batch start off.
    var quick by rememberSaveable(ctx.revision) {
        mutableStateOf(raw.optJSONArray("operationModes")?.toString()?.contains("QUICK_SALE") ?: true)
    }
    var kitchen by rememberSaveable(ctx.revision) {
        mutableStateOf(raw.optJSONArray("operationModes")?.toString()?.contains("KITCHEN") ?: false)
    }
    var batch by rememberSaveable(ctx.revision) {
        mutableStateOf(raw.optJSONArray("operationModes")?.toString()?.contains("BATCH") ?: false)
    }
    // Shared by the preferences save and the free cash-box toggle, so an error from either shows
    // in the same banner.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Setting either editingPos or addingPos opens FoodPosEditor at the end of this screen.
    var editingPos by remember { mutableStateOf<FoodPlace?>(null) }
    var addingPos by remember { mutableStateOf(false) }

    // Free point comes from freeCapacity.pointOfSaleId, or empty when that object or key is
    // absent.
    var freePointId by rememberSaveable(ctx.revision) {
        mutableStateOf(raw.optJSONObject("freeCapacity")?.optString("pointOfSaleId").orEmpty())
    }
    // Defaults to the first entry warehouse that does not already supply the free point of sale.
    var freeSecondWarehouseId by rememberSaveable(ctx.revision) {
        // Looks the point up in ctx.pointsOfSale, whereas the capability card below uses
        // ctx.allPointsOfSale.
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
            // Map order is insertion order, so cards appear as listed; a card's own click is a
            // no-op and only its radio button changes sector.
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
                // Each card is selected when its key equals the current sector, so exactly one
                // radio is on once sector matches a key.
                sectors.forEach { (value, label) ->
                    ChoiceCard(label, sector == value, {}) {
                        RadioButton(selected = sector == value, onClick = { sector = value })
                    }
                }
            }
            ChoiceSection("Operaciones activas") {
                // Each mode toggles on its own through either the card or its radio, so any
                // combination, including none, is possible.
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
            // Shows the error from whichever of the save or toggle actions failed last.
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
                        // Modes go out in the fixed order QUICK_SALE, KITCHEN, BATCH; with all off
                        // an empty array is sent.
                        if (quick) put("QUICK_SALE")
                        if (kitchen) put("KITCHEN")
                        if (batch) put("BATCH")
                    }
                    onSubmit("/api/me/food/onboarding", JSONObject().put("sector", sector).put("operationModes", modes), { submit ->
                        submit
                            .onSuccess { onRetry() }
                            .onFailure { error = "No se pudieron guardar tus operaciones. Volvé a intentar en unos minutos." }
                        // Cleared after both outcomes; on success onRetry runs before busy is
                        // reset.
                        busy = false
                    })
                },
            )
        }
        // Shown only when ctx allows administering capabilities.
        if (ctx.canAdministerCapabilities) InfoCard(
            "Caja libre sin stock",
            "Esta opción permite vender a hasta una caja por día. No descuenta inventario y solo puede activarse por una persona autorizada.",
        ) {
            // Runs on every composition of this card and clears the alternative warehouse whenever
            // it equals the chosen point's own warehouse.
            freeSecondWarehouseId = freeSecondWarehouseId.takeIf { it != ctx.allPointsOfSale.firstOrNull { point -> point.id == freePointId }?.warehouseId }.orEmpty()
            // Options map point ids to names from all points of sale, not only active ones.
            SelectField("Punto de venta", freePointId, ctx.allPointsOfSale.associate { it.id to it.name }, { freePointId = it })
            // Alternative warehouse options exclude the chosen point's own warehouse, matching the
            // clearing step above.
            SelectField("Bodega alternativa", freeSecondWarehouseId, ctx.entryWarehouses().filter { it.id != ctx.allPointsOfSale.firstOrNull { point -> point.id == freePointId }?.warehouseId }.associate { it.id to it.name }, { freeSecondWarehouseId = it })
            // Whether the free sale is active is found by substring search for FREE_SALE in the
            // features JSON text, which picks both this label and the endpoint.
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
                                // For HTTP failures, a non-blank "error" string from the response
                                // body is shown; an unparsable body or blank value falls back to
                                // the longer generic message.
                                runCatching { JSONObject(ex.body).optString("error") }.getOrNull()
                                    ?.takeIf { it.isNotBlank() }
                                    ?: "No se pudo cambiar el modo de caja libre. Verificá el administrador, el POS diferente y la bodega de reemplazo."
                            } else "No se pudo cambiar el modo de caja libre. Volvé a intentar en unos minutos."
                        }
                        // Cleared after either outcome of the toggle request.
                        busy = false
                    }
                },
            )
        }
        // Always sends visible true; this button does not set busy, and a failure writes into the
        // shared error banner.
        InfoCard("Visibilidad de caja libre", "Si quedó visible dentro del edificio, cualquier fachada funcional autorizada puede usarla. No muestra otros locales.") {
            OutlinedButton(onClick = { onSubmit("/api/me/food/caja-libre-visibility", JSONObject().put("visible", true)) { s -> s.onSuccess { onRetry() }.onFailure { error = "No se pudo mostrar la caja libre sin stock. Volvé a intentar en unos minutos." } } }) { Text("Mostrar caja rápida sin stock") }
        }
        InfoCard(
            "Puntos de venta",
            "El nombre aparece en operación diaria y en la auditoría por punto. Un local no ve datos ni operaciones de los demás puntos.",
        ) {
            // Lists only active points; each Editar button opens the editor for that point.
            ctx.pointsOfSale.filter { it.active }.forEach { point ->
                ChoiceCard(point.name, point.id) { OutlinedButton(onClick = { editingPos = point }) { Text("Editar") } }
            }
            // Shown when no point is active, even if inactive ones exist.
            if (ctx.pointsOfSale.none { it.active }) Text("Todavía no hay un punto de venta activo.", style = MaterialTheme.typography.bodySmall)
            // Opens the editor with no point, so it creates a new one.
            OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = { addingPos = true }) { Text("Agregar punto de venta") }
        }
    }
    // Dismissing clears both flags, closing the editor whether it was adding or editing.
    if (addingPos || editingPos != null) FoodPosEditor(ctx, editingPos, onSubmit) { addingPos = false; editingPos = null }
}

// Builds the food profile from the screen state and submits it.
private fun saveProfile(
    ctx: FoodContext, onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    busy: MutableState<Boolean>, error: MutableState<String?>,
    quick: MutableState<Boolean>, kitchen: MutableState<Boolean>, batch: MutableState<Boolean>,
    sector: MutableState<String>, freePoint: MutableState<String>, freeSecondWarehouse: MutableState<String>,
) {
    // busy is set before the body is built; the result callback below is the only place that
    // clears it.
    busy.value = true; error.value = null
    // Same mode order as the profile screen's own save button.
    val modes = JSONArray().also {
        if (quick.value) it.put("QUICK_SALE")
        if (kitchen.value) it.put("KITCHEN")
        if (batch.value) it.put("BATCH")
    }
    val profile = JSONObject().put("sector", sector.value).put("operationModes", modes)
    // In manual fallback the free point of sale and its warehouses are sent explicitly.
    if (ctx.manualFallback) {
        val warehouseIds = JSONArray()
        // Point's own warehouse first, then the alternative: point warehouse W1 and alternative W2
        // give [W1, W2]; an unknown point gives only [W2].
        ctx.pointsOfSale.firstOrNull { it.id == freePoint.value }?.warehouseId?.let { warehouseIds.put(it) }
        if (freeSecondWarehouse.value.isNotBlank()) warehouseIds.put(freeSecondWarehouse.value)
        profile.put("freePointOfSaleId", freePoint.value).put("freeWarehouseIds", warehouseIds)
    }
    // On success only busy is cleared; no dismiss or refresh happens here.
    onSubmit("food.profile.set", profile) { result ->
        busy.value = false
        result.onFailure { error.value = it.message }
    }
}

/**
 * Creates a point of sale when pos is null, otherwise updates it with its id and expected version.
 * The default warehouse is the point's own, or else the first of all warehouses, not only entry
 * warehouses.
 */
@Composable
private fun FoodPosEditor(
    ctx: FoodContext, pos: FoodPlace?, onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onDismiss: () -> Unit,
) {
    val name = rememberSaveable { mutableStateOf(pos?.name.orEmpty()) }
    val warehouse = rememberSaveable { mutableStateOf(pos?.warehouseId ?: ctx.warehouses.firstOrNull()?.id.orEmpty()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    InventoryModal(
        title = if (pos == null) "Nuevo punto de venta" else "Editar punto de venta",
        onDismiss = onDismiss, busy = busy.value,
        footer = {
            InventorySaveFooter("Guardar punto de venta", busy.value, error.value, {
                // Blank name or warehouse stops here with a message, before busy is set.
                if (name.value.isBlank() || warehouse.value.isBlank()) {
                    error.value = "Escribe el nombre y selecciona una bodega."
                    return@InventorySaveFooter
                }
                busy.value = true
                val body = JSONObject().put("name", name.value).put("warehouseId", warehouse.value)
                // Updates carry id and expectedVersion together, so the save is tied to the
                // version that was loaded; creates send neither.
                if (pos != null) body.put("id", pos.id).put("expectedVersion", pos.version)
                // Clears busy on both outcomes; success closes the editor and failure keeps it
                // open with the message.
                onSubmit("food.pos.save", body) { result ->
                    busy.value = false
                    result.onSuccess { onDismiss() }.onFailure { error.value = it.message }
                }
            })
        },
    ) {
        // Content edits the same name and warehouse holders that the footer reads on save.
        FoodPosEditorLambda13(name, ctx, warehouse)
    }
}

// Body of the counter editor's modal: the counter name and the warehouse sales are taken from.
@Composable
private fun ColumnScope.FoodPosEditorLambda13(
    nameDelegate: MutableState<String>,
    context: FoodContext,
    warehouseDelegate: MutableState<String>
) {
    // Text field bound to the name holder; edits write straight into it.
    LabeledTextField(
        "Nombre del mostrador",
        FoodPosEditorLambda1(nameDelegate),
        { nameDelegate.value = it })

    // Unlike the stock editor, every context warehouse is offered, labelled as code · name, with
    // the code alone shown once selected.
    SimpleDropdown(
        "Bodega de salida",
        FoodPosEditorLambda4(warehouseDelegate),
        context.warehouses.map { it.id },
        labelOf = { id ->
            context.warehouses.firstOrNull { it.id == id }?.let { "${it.code} · ${it.name}" }
                .orEmpty()
        },
        onSelected = { warehouseDelegate.value = it },
        selectedLabel = { id ->
            context.warehouses.firstOrNull { it.id == id }?.code.orEmpty()
        }
    )
    // Explains that sales draw stock from the selected warehouse.
    Text(
        "Las ventas utilizarán esta ubicación. No se toman unidades de otra bodega sin un movimiento autorizado."
    )
}

/**
 * Returns the current name held in the holder.
 */
private fun FoodPosEditorLambda1(nameDelegate: MutableState<String>): String = nameDelegate.value

/**
 * Returns the currently selected warehouse id.
 */
private fun FoodPosEditorLambda4(warehouseDelegate: MutableState<String>): String = warehouseDelegate.value

/**
 * History dialog for one product: keeps only snapshot movements for this product, newest first by
 * createdAt. The busy value is read at composition, and the next-page button reports results
 * through the busy and error holders.
 */
@Composable
fun FoodItemHistory(
    product: FoodProduct,
    snapshot: AppSnapshot,
    onInventory: (InventoryAction, (Result<String>) -> Unit) -> Unit,
    onDismiss: () -> Unit
) {
    val busyDelegate = remember { mutableStateOf(false) }
    val errorDelegate = remember { mutableStateOf<String?>(null) }
    // Recomputed from the snapshot on each recomposition, so a loaded page appears once the
    // snapshot contains it.
    val rows = snapshot.inventoryMovements.filter { it.itemId == product.id }
        .sortedByDescending { it.createdAt }

    InventoryModal(
        "Historial · ${product.name}",
        onDismiss,
        FoodItemHistoryLambda1(busyDelegate)
    ) {
        FoodItemHistoryContent(rows, snapshot, product, errorDelegate, onInventory, busyDelegate)
    }
}

/**
 * Returns the current busy value from the holder.
 */
private fun FoodItemHistoryLambda1(busyDelegate: MutableState<Boolean>): Boolean = busyDelegate.value

/**
 * Writes the busy value into the holder.
 */
private fun FoodItemHistoryLambda2(busyDelegate: MutableState<Boolean>, value: Boolean) {
    busyDelegate.value = value
}

/**
 * Returns the current error value from the holder.
 */
private fun FoodItemHistoryLambda4(errorDelegate: MutableState<String?>): String? = errorDelegate.value

/**
 * Writes the error value into the holder.
 */
private fun FoodItemHistoryLambda5(errorDelegate: MutableState<String?>, value: String?) {
    errorDelegate.value = value
}

/*
 * Body of the item history modal: the recorded movements of the product and,
 * when the ledger has another page, a button that asks for it.
 */
@Composable
private fun ColumnScope.FoodItemHistoryContent(
    rows: List<InventoryMovementRecord>,
    snapshot: AppSnapshot,
    product: FoodProduct,
    error: MutableState<String?>,
    onInventory: (InventoryAction, (Result<String>) -> Unit) -> Unit,
    busy: MutableState<Boolean>,
) {
    // Cost adjustments show a quantity of zero, so a zero row is expected here.
    Text("Movimientos registrados del artículo. Los ajustes de costo aparecen con cantidad cero.", style = MaterialTheme.typography.bodySmall)
    // Shown when no movements for this product are in the snapshot.
    if (rows.isEmpty()) Text("Todavía no hay movimientos cargados.")
    rows.forEach { item ->
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // Falls back to referenceId when the movement has no document number.
                Text(item.documentNumber ?: item.referenceId, fontWeight = FontWeight.Bold)
                // quantityMicro is read with scale 3, so 1500 becomes 1.500 before display
                // formatting, followed by the unit symbol.
                InfoRow(InventoryExporter.date(item.createdAt), "${FoodQuantity.display(BigDecimal.valueOf(item.quantityMicro, 3).toPlainString())} ${foodUnitLabel(product.unit)}")
                // Known reason codes get Spanish labels; any other code is shown as stored.
                Text(
                    when (item.reason) {
                        "PURCHASE_RECEIPT" -> "Compra recibida"
                        "TRANSFORM_CONSUME" -> "Consumo de producción"
                        "TRANSFORM_OUTPUT" -> "Producto elaborado"
                        "COUNT_ADJUSTMENT" -> "Conciliación de conteo"
                        "COST_ALLOCATION" -> "Ajuste de costo"
                        else -> item.reason
                    },
                )
                // Value and supplier rows appear only when the movement has them.
                item.valueCents?.let { InfoRow("Valor del movimiento", purchaseMoney(it)) }
                item.supplierName?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
    // Error from the last failed page load, shown below the list.
    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    // The button appears only when the snapshot holds a next-page key for this product and is
    // disabled while a load runs.
    snapshot.inventoryLedgerNextPage[product.id]?.let { next ->
        OutlinedButton(enabled = !busy.value, onClick = {
            busy.value = true; onInventory(InventoryAction.LoadItem(product.id, next)) { result ->
                busy.value = false
                // Only failures write error; a later success leaves an earlier message in place.
                result.exceptionOrNull()?.let {
                    error.value = it.message
                }
            }
        }, modifier = Modifier.fillMaxWidth()) { Text("Cargar 15 anteriores") }
    }
}
