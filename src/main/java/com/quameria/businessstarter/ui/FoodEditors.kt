package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.quameria.businessstarter.food.FoodContext
import com.quameria.businessstarter.food.FoodProduct
import com.quameria.businessstarter.food.FoodQuantity
import java.math.BigDecimal
import org.json.JSONObject

@Composable
fun FoodDecimal(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean = true
) {
    // The decimal keyboard is only a hint; every raw edit reaches onChange unfiltered.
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
 * Units not listed are shown as given.
 */
fun foodUnitLabel(unit: String): String = when (unit) {
    "gramo" -> "g"
    "mililitro" -> "ml"
    "libra" -> "lb"
    "litro" -> "L"
    "kilogramo" -> "kg"
    else -> unit
}

@Composable
fun FoodStockEditor(
    ctx: FoodContext,
    p: FoodProduct,
    kind: String,
    onSubmit: (kind: String, payload: JSONObject, onFinish: (Result<String>) -> Unit) -> Unit,
    onDismiss: () -> Unit
) {
    var lotCode = rememberSaveable { mutableStateOf("") }
    var expiresOn = rememberSaveable { mutableStateOf("") }
    val warehouses = ctx.entryWarehouses()
    // Defaults to the first entry warehouse, or an empty id when there is none; being saved, this
    // default applies only on first composition.
    var warehouseId = rememberSaveable { mutableStateOf(warehouses.firstOrNull()?.id.orEmpty()) }
    var quantity = rememberSaveable { mutableStateOf("") }
    // Starting at "1" makes received equal the quantity until a presentation is entered.
    var presentation = rememberSaveable { mutableStateOf("1") }
    var unitCost = rememberSaveable { mutableStateOf("") }
    var reference = rememberSaveable { mutableStateOf("") }
    var reason = rememberSaveable { mutableStateOf("") }
    // Busy and error use plain remember, so they reset when the screen is recreated while the
    // saved form fields survive.
    var busy = remember { mutableStateOf(false) }
    var error = remember { mutableStateOf<String?>(null) }
    // Any unlisted kind gets the purchase title.
    val title = when (kind) {
        "MANUAL_FINISHED" -> "Ingresar terminado real"
        "COUNT" -> "Registrar conteo"
        "WASTE" -> "Registrar merma"
        else -> "Registrar compra"
    }
    val balance = p.at(warehouseId.value)
    // Received amount = quantity x presentation factor; null while either field is not a valid number.
    val received = runCatching {
        // The second argument is true only for COUNT; presentation is always parsed without it.
        // Example: quantity 3 with presentation 12 gives 36 received.
        FoodQuantity.decimal(quantity.value, kind == "COUNT")
            .toBigDecimal()
            .multiply(BigDecimal(FoodQuantity.decimal(presentation.value)))
    }.getOrNull()
    // Only these three fields count as input; presentation starts at "1" and lot, expiry and
    // reference are ignored here.
    val hasInput = quantity.value.isNotBlank() ||
        reason.value.isNotBlank() ||
        unitCost.value.isNotBlank()

    InventoryModal(
        title,
        onDismiss,
        busy.value,
        {
            FoodStockEditorBody(
                ctx = ctx,
                warehouses = warehouses,
                warehouseId = warehouseId,
                quantity = quantity,
                kind = kind,
                p = p,
                reason = reason,
                balance = balance,
                presentation = presentation,
                reference = reference,
                expiresOn = expiresOn,
                lotCode = lotCode,
                unitCost = unitCost,
                onSubmit = onSubmit,
                onDismiss = onDismiss,
                busy = busy,
                error = error
            )
        },
        hasInput
    ) {
        FoodStockEditorFields(
            p = p,
            warehouses = warehouses,
            ctx = ctx,
            warehouseId = warehouseId,
            kind = kind,
            balance = balance,
            quantity = quantity,
            presentation = presentation,
            received = received,
            unitCost = unitCost,
            reference = reference,
            lotCode = lotCode,
            expiresOn = expiresOn,
            reason = reason,
            busy = busy
        )
    }
}
