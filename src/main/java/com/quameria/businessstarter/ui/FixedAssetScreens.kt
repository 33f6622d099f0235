/*
 * Renders the fixed-asset registration form in Compose and turns its fields into a
 * "finance.asset.create" command sent through the controller. Dates are typed as up to 8 bare
 * digits and shown as DD/MM/AAAA by a visual transformation. They are also converted to ISO
 * strings, which the form keeps beside the raw digits. All inputs live in saveable state inside
 * FixedAssetForm, and nothing is checked until the save button validates the whole set at once and
 * only then builds the JSON payload. AssetFormGroup supplies the numbered card sections that hold
 * each group of fields.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountBalanceWallet
import androidx.compose.material.icons.outlined.CheckCircleOutline
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.Timelapse
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.quameria.businessstarter.finance.FinanceController
import com.quameria.businessstarter.finance.FinanceState

import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import org.json.JSONObject

/**
 * Card with an icon-and-title header, a divider, then the caller's content. The content runs in a
 * ColumnScope, so its children get the 13.dp vertical spacing and can use weight.
 */
@Composable
private fun AssetFormGroup(title: String, icon: ImageVector, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp),
        shape = RoundedCornerShape(18.dp), color = Color.White,
        border = BorderStroke(1.dp, So50Line),
    shadowElevation = 1.dp,
    ) {
        Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(13.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFFF4E8EE),
                ) {
                    Icon(
                        icon,
                        null,
                        Modifier.padding(8.dp).size(19.dp),
                        tint = StatementWine,
                    )
                }
        Spacer(Modifier.width(9.dp)); Text(title, color = So50Ink, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            }
            HorizontalDivider(color = So50Line)
            content()
        }
    }
}

// Máscara de fecha DD/MM/AAAA: solo se guardan los 8 dígitos.
fun assetDateDigits5132(text: String): String =
    text.filter { it in '0'..'9' }.take(8)

/**
 * Inserts slashes only once the digits pass a group boundary, so partial input stays editable:
 * "123" becomes "12/3", "120320" becomes "12/03/20", and "12" is left as is.
 */
fun assetDateMask5132(raw: String): String {
    val d = assetDateDigits5132(raw)
    return when {
        // Past four digits the year part is everything from position 4 on, at most four digits
        // because input is capped at 8.
        d.length > 4 -> d.take(2) + "/" + d.substring(2, 4) + "/" + d.drop(4)
        d.length > 2 -> d.take(2) + "/" + d.drop(2)
        else -> d
    }
}

/**
 * Reverses assetDateIso5132: "2024-03-12" becomes "12032024", and any text that LocalDate.parse
 * rejects yields an empty result.
 */
fun assetIsoToDigits5132(iso: String): String = try {
    LocalDate.parse(iso).let { String.format(Locale.US, "%02d%02d%04d", it.dayOfMonth, it.monthValue, it.year) }
} catch (_: Throwable) { "" }

/**
 * Returns an ISO date only for a complete, real calendar date; fewer than 8 digits gives null
 * rather than a partial date.
 */
fun assetDateIso5132(raw: String): String? {
    val d = assetDateDigits5132(raw)
    if (d.length != 8) return null
    return try {
        // Digits are read as DDMMYYYY, so "12032024" gives day 12, month 3, year 2024.
        val day = d.substring(0, 2).toInt(); val mo = d.substring(2, 4).toInt(); val y = d.substring(4, 8).toInt()
        // Years outside 1900..2100 are rejected before the date is built. LocalDate.of throws for
        // impossible combinations such as "31022024" or month 13, and the catch turns that into
        // null.
        if (y !in 1900..2100) null else LocalDate.of(y, mo, day).toString()
    } catch (_: Throwable) { null }
}

/**
 * The field stores only digits; the caller receives the cleaned digits and decides how to derive
 * the ISO value.
 */
@Composable
fun AssetNumericDateField5132(
    label: String,
    digits: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    onDigits: (String) -> Unit,
) {
    // Flags an error only when all 8 digits are present, so a half-typed date is not shown as
    // invalid while the user is still entering it.
    val bad = digits.length == 8 && assetDateIso5132(digits) == null
    // The visual transformation draws the slashes while value stays pure digits. That is why
    // onValueChange strips and caps whatever the keyboard sends before passing it up.
    OutlinedTextField(
        // El capturista ve texto oscuro, no gris bloqueado.
        textStyle = MaterialTheme.typography.bodyMedium.copy(color = So50Ink),
        value = digits,
        onValueChange = { onDigits(assetDateDigits5132(it)) },
        modifier = modifier,
        enabled = enabled,
        singleLine = true,
        label = { Text(label, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        placeholder = { Text("DD/MM/AAAA") },
        isError = bad,
        supportingText = if (bad) ({ Text("Fecha inexistente") }) else null,
        visualTransformation = AssetDateVisual,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
        shape = RoundedCornerShape(13.dp),
    )
}

// Formulario de alta de activo fijo; el registro se hace en el servidor.
@Composable
fun FixedAssetForm(state: FinanceState, controller: FinanceController, anchored: Boolean = false, onSaved: () -> Unit) {
    // With no finance context loaded the form draws nothing at all.
    val context = state.context ?: return
    // Both the fixedAssets capability and the assetsManage permission are required; failing either
    // shows the notice instead of the form.
    if (!cap(context, "fixedAssets") || !can(context, "assetsManage")) {
        Text("Esta función requiere Impulsa y permiso para administrar activos."); return
    }
    // Maps each category code to its label and default useful life in months. The LinkedHashMap
    // keeps the listed order in the choice control.
    val categories = linkedMapOf(
        "COMPUTER" to ("Equipo de cómputo" to 36), "VEHICLE" to ("Vehículo" to 60),
        "MACHINERY" to ("Maquinaria" to 120), "FURNITURE" to ("Muebles" to 120),
        "BUILDING" to ("Edificio" to 240),
    )
    // El código interno lo genera el sistema al guardar.
    // Fecha de hoy en zona El Salvador: tope para "en uso desde".
    val todayBase = remember {
        // Formats today as yyyy-MM-dd, the same fixed-width form as the ISO dates, so the save
        // check can compare them as plain strings. Because of remember, it is computed once when
        // the form enters composition.
        SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("America/El_Salvador")
        }.format(Date())
    }
    // Optional identification fields. Their change handlers cap length at 120, 120 and 180
    // characters, and the values are trimmed when sent.
    var brand by rememberSaveable { mutableStateOf("") }
    var model by rememberSaveable { mutableStateOf("") }
    var serial by rememberSaveable { mutableStateOf("") }
    // Holds whatever reference the photo editor reports; it is sent unchanged as photoRef.
    var photo by rememberSaveable { mutableStateOf("") }
    var notes by rememberSaveable { mutableStateOf("") }
    // Uses plain remember, so it is not restored after recreation. While true, it disables the
    // whole form through enabled.
    var photoBusy by remember { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    // Starts at COMPUTER, matching the initial months value of 36 from the categories map.
    var category by rememberSaveable { mutableStateOf("COMPUTER") }
    // Fechas = 8 d\u00edgitos DDMMAAAA; en uso \u2265 compra y \u2264 hoy.
    var purchase by rememberSaveable { mutableStateOf("") }
    // ISO form of each date, or "" while its digits do not form a valid date; these are the values
    // the payload sends.
    var available by rememberSaveable { mutableStateOf("") }
    // Raw digits bound to the date fields, kept separately so a partial entry survives while its
    // ISO partner is still empty.
    var purchaseDigits by rememberSaveable { mutableStateOf("") }
    var availableDigits by rememberSaveable { mutableStateOf("") }
    // Amounts stay as text and are parsed by financeAmount only at save time; residual starts at
    // "0.00".
    var cost by rememberSaveable { mutableStateOf("") }
    var residual by rememberSaveable { mutableStateOf("0.00") }
    // Overwritten with the category default whenever a category is picked, so a custom life must
    // be entered after choosing the category.
    var months by rememberSaveable { mutableStateOf("36") }
    // Holds CASH, TRANSFER or CREDIT; CREDIT sends creditDays instead of boxId.
    var method by rememberSaveable { mutableStateOf("CASH") }
    // Source account id used for non-credit payments; it starts as GENERAL.
    var box by rememberSaveable { mutableStateOf("GENERAL") }
    // Proveedor no recurrente = "" con nombre libre.
    // Comprobante = n.\u00ba de recibo/factura.
    var supplier by rememberSaveable { mutableStateOf("") }
    // Must be non-blank to save and is sent trimmed as documentNumber.
    var document by rememberSaveable { mutableStateOf("") }
    // Free-text name for the non-recurring case. At save time, either supplier or supplierName
    // must be filled.
    var supplierName by rememberSaveable { mutableStateOf("") }
    // Credit days as text, reset from the chosen supplier's terms and falling back to 30.
    var days by rememberSaveable { mutableStateOf("30") }
    // Shows validation, photo or command errors below the fields. It is not saveable, so it clears
    // on recreation.
    var error by remember { mutableStateOf<String?>(null) }
    // Each row is a JSON object read through optString, so a missing id or name shows as an empty
    // string.
    val suppliers = rows(context, "assetSuppliers")
    // Si el proveedor seleccionado no acepta cr\u00e9dito y hab\u00eda CREDIT elegido,
    // volver a Efectivo.
    val supplierProfile = suppliers.firstOrNull { it.optString("id") == supplier }
    // Keyed on supplier, so it runs on first composition and after each supplier change. It only
    // downgrades CREDIT and never restores it.
    LaunchedEffect(supplier) { if (method == "CREDIT" && !supplierAllowsCredit(supplierProfile)) method = "CASH" }
    // A single gate shared by every field and the save button.
    val enabled = !state.submitting && !state.pending && !photoBusy
    // The field sections are held as a lambda so the same content can sit either in a scrolling
    // column or inline, as chosen at the end.
    val formFields: @Composable ColumnScope.() -> Unit = {
        Surface(
            shape = RoundedCornerShape(18.dp),
            color = Color(0xFFF5EBEF),
            border = BorderStroke(1.dp, Color(0xFFEADAE0)),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(15.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = Color(0xFFF7E8EE),
                ) {
                    Icon(
                        Icons.Outlined.ReceiptLong,
                        null,
                        Modifier.padding(13.dp).size(25.dp),
                        tint = StatementWine,
                    )
                }
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Text(
                        "Recibo de compra de activo",
                        color = So50Ink,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        "Identifica el equipo, declara fecha, costo y proveedor. " +
                            "La vida útil determina la depreciación mensual.",
                        color = So50Muted,
                        style = MaterialTheme.typography.bodySmall.copy(lineHeight = 17.sp),
                    )
                }
            }
        }

        // ── 1 \u00b7 Identificaci\u00f3n ──
        AssetFormGroup("1 \u00b7 Identificaci\u00f3n", Icons.Outlined.Inventory2) {
            // The name has no length cap here but must be non-blank to save.
            LabeledTextField("Nombre del activo", name, { name = it })
            InfoRow("Código interno", "Automático al guardar")
            LabeledTextField("Marca", brand, { brand = it.take(120) })
            LabeledTextField("Modelo", model, { model = it.take(120) })
            LabeledTextField("Número de serie (si aplica)", serial, { serial = it.take(180) })
            // The editor reports its busy state and errors back into this form, so a running photo
            // task blocks saving.
            AssetPhotoEditor(photo, controller, enabled, onPhoto = { photo = it }, onBusy = { photoBusy = it }, onError = { error = it })
            // Options come from the categories map as code-to-label pairs. Picking one also resets
            // months to that category's default; for example, VEHICLE sets 60.
            FinanceChoice("Categoría", category, categories.map { it.key to it.value.first }, {
                category = it
                months = categories.getValue(it).second.toString()
            }, enabled)
        }

        // ── 2 \u00b7 Compra ──
        AssetFormGroup("2 \u00b7 Compra", Icons.Outlined.ReceiptLong) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each date callback updates the digits and recomputes the ISO value together, so
                // purchase is "" whenever its digits are incomplete or invalid.
                AssetNumericDateField5132("Fecha de compra", purchaseDigits, enabled, Modifier.weight(1f)) {
                    purchaseDigits = it; purchase = assetDateIso5132(it) ?: ""
                }
                AssetNumericDateField5132("En uso desde", availableDigits, enabled, Modifier.weight(1f)) {
                    availableDigits = it; available = assetDateIso5132(it) ?: ""
                }
            }
            // Cost is required: it must parse, and it must be at least the residual value.
            MoneyInput("Valor de compra", cost, { cost = it })
        LabeledTextField("N.º de documento / comprobante", document, { document = it })
            LabeledTextField("Observaciones (opcional)", notes, { notes = it.take(1000) })
        }

        // ── 3 \u00b7 Proveedor ──
        AssetFormGroup("3 \u00b7 Proveedor", Icons.Outlined.LocalShipping) {
            // The empty id in the first option stands for a non-recurring supplier. Choosing a
            // supplier resets days from its terms.days; a supplier with no terms object, or the
            // empty option, gives 30.
            FinanceChoice("Proveedor",
                supplier, listOf("" to "Proveedor no recurrente") + suppliers.map { it.optString("id") to it.optString("name") },
                { supplier = it; days = (suppliers.firstOrNull { row -> row.optString("id") == it }?.optJSONObject("terms")?.optInt("days", 30) ?: 30).toString() }, enabled)
            // The free-text name field appears only for the non-recurring option.
            if (supplier.isBlank()) LabeledTextField("Nombre del proveedor", supplierName, { supplierName = it })
        }

        // ── 4 \u00b7 Forma de pago ──
        AssetFormGroup("4 \u00b7 Forma de pago", Icons.Outlined.AccountBalanceWallet) {
            // When CREDIT drops out of this list, the LaunchedEffect above switches method back to
            // CASH, so the selection does not stay on an option no longer listed.
            val methods = listOf("CASH" to "Efectivo", "TRANSFER" to "Transferencia bancaria") +
                // El cr\u00e9dito solo se ofrece si el proveedor lo acepta.
                if (supplierAllowsCredit(supplierProfile)) listOf("CREDIT" to "A crédito") else emptyList()
            FinanceChoice("Forma de pago", method, methods, { method = it }, enabled)
            if (method == "CREDIT") {
                PurchaseIntegerField("Días de crédito", days, { days = it }, enabled)
                // The due date is purchase plus days; for example, 2024-03-12 with 30 days gives
                // 2024-04-11. An empty purchase or non-numeric days throws, and the row is simply
                // hidden.
                val dueDate = try {
                    LocalDate.parse(purchase).plusDays(days.toLong())
                } catch (_: Throwable) {
                    null
                }
                dueDate?.let { InfoRow("Vencimiento", it.toString()) }
                InventoryCreditNotice()
            } else {
                // Locked accounts are left out, so they cannot be picked as the source.
                val boxes = rows(context, "boxes").filter { !it.optBoolean("locked") }
                FinanceChoice("Cuenta de origen",
                    box, boxes.map { it.optString("id") to it.optString("name") }, { box = it }, enabled)
            }
        }

        // ── 5 \u00b7 Depreciaci\u00f3n ──
        AssetFormGroup("5 \u00b7 Depreciación estimada", Icons.Outlined.Timelapse) {
            // At save time, useful life must be in 1..1200 months and the residual must not exceed
            // the cost.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Box(Modifier.weight(1f)) {
                    PurchaseIntegerField("Vida útil (meses)", months, { months = it }, enabled)
                }
                Box(Modifier.weight(1f)) {
                    MoneyInput("Valor residual", residual, { residual = it })
                }
            }
            Text(
                "Vida útil y valor residual son estimaciones contables, no tasas fiscales. El primer mes es proporcional a los días de uso.",
                color = So50Muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }
    // On click, every check runs against the current state rather than as the user types.
    val registerSave: @Composable () -> Unit = {
        Button({
            // A null from either parse means that amount text is not accepted, and it blocks
            // saving.
            val cents = financeAmount(cost)
            val residualCents = financeAmount(residual, true)
            val usefulMonths = months.toIntOrNull()
            // Re-derives the ISO dates from the digits and requires them to equal the stored
            // copies.
            val calendarDate = assetDateIso5132(purchaseDigits) == purchase && assetDateIso5132(availableDigits) == available
            // Any failing rule shows the same general message. The rules are: a document number; a
            // supplier or supplier name; a recurring supplier and days in 1..1825 when on credit,
            // where non-numeric days fails through the elvis fallback to true; a name; both
            // amounts parsed, with residual at most cost; months in 1..1200; dates that
            // financeGoalStart accepts; and an available date on or after purchase and not after
            // today. The date order is checked as equal-width ISO strings, so "2024-03-12" <
            // "2024-04-01".
            if (
                document.isBlank() ||
                (supplier.isBlank() && supplierName.isBlank()) ||
                (method == "CREDIT" && days.toIntOrNull()?.let { it !in 1..1825 } ?: true) ||
                name.isBlank() || cents == null || residualCents == null || residualCents > cents ||
                usefulMonths == null || usefulMonths !in 1..1200 || !calendarDate || financeGoalStart(purchase) == null ||
                financeGoalStart(available) == null || available < purchase || available > todayBase ||
                (method == "CREDIT" && supplier.isBlank())
            ) {
                error = "Comprueba los datos: fechas completas y válidas, nombre, proveedor, comprobante, costo y vida útil."
            } else {
                // Text fields are trimmed. supplierId is "" for a non-recurring supplier, and
                // supplierName is sent in both cases.
                val payload = JSONObject().put("brand", brand.trim()).put("model", model.trim()).put("serialNumber", serial.trim()).put("photoRef", photo).put("notes", notes.trim()).put("name", name.trim())
                    .put("category", category).put("purchaseDate", purchase).put("availableDate", available).put("costCents", cents)
                    .put("residualCents", residualCents).put("usefulMonths", usefulMonths).put("paymentMethod", method)
                    .put("supplierId", supplier)
                    .put("purchaseSchema", "MOBILE_V1")
                    .put("documentNumber", document.trim())
                    .put("supplierName", supplierName.trim())
                // Sent only when a recurring supplier row matched; getLong requires that row to
                // carry a version.
                supplierProfile?.let { payload.put("expectedSupplierVersion", it.getLong("version")) }
                // A cr\u00e9dito se env\u00edan los d\u00edas; si no, la cuenta de origen.
                if (method == "CREDIT") payload.put("creditDays", days.toInt()) else payload.put("boxId", box)
                // On success the caller's onSaved runs; on failure, the exception's message is
                // shown in the error line.
                controller.command("finance.asset.create", payload) { result ->
                    if (result.isSuccess) onSaved()
                    result.exceptionOrNull()?.let { error = it.message }
                }
            }
        }, modifier = Modifier.fillMaxWidth().padding(vertical = 13.dp).heightIn(min = 53.dp), enabled = enabled, shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = StatementWine)) {
            Icon(Icons.Outlined.CheckCircleOutline, null); Spacer(Modifier.width(8.dp))
            // The label follows state.submitting, which also disables the button through enabled.
            Text(if (state.submitting) "Registrando\u2026" else "Guardar activo", fontWeight = FontWeight.Bold)
        }
    }
    // The anchored layout pins the button under a weighted scrolling column and pads for the
    // keyboard. Otherwise, fields and button are emitted inline within the caller's own layout.
    if (anchored) {
        Column(Modifier.fillMaxSize().imePadding()) {
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                formFields()
            }
            registerSave()
        }
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            formFields()
        }
        registerSave()
    }
}

/** The reminder shown when a purchase is left on credit. */
@Composable
fun InventoryCreditNotice() {
    // FixedAssetForm shows this below the credit days and due date.
    Text(
        "La compra quedará como cuenta por pagar al proveedor hasta que registres su pago.",
        color = So50Muted,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Shows the 8 date digits of the asset form as DD/MM/AAAA. */
val AssetDateVisual = VisualTransformation { source ->
    val shown = assetDateMask5132(source.text)
    // The shown text gains up to two slashes, so offsets differ: source "1203" (4 characters) is
    // shown as "12/03" (5). DigitOffset is passed as the mapping between the two for cursor and
    // selection positions.
    TransformedText(AnnotatedString(shown), DigitOffset(source.text, shown))
}
