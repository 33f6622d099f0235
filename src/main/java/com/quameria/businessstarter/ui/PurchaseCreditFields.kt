/*
 * Builds the Compose form for the credit terms of a purchase invoice and a read-only summary of
 * the finished terms. rememberPurchaseCreditForm keeps the field values in saveable state and
 * wraps them in a PurchaseCreditFormState. PurchaseCreditFields edits that state and shows
 * different inputs depending on whether the supplier already has usual credit days. On every
 * recomposition it calls state.build and treats any exception as incomplete input, which drives
 * the due-date preview. Dates are stored as display text and converted through CreditDate for the
 * text input and the date picker.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.quameria.businessstarter.data.CreditDate
import com.quameria.businessstarter.data.CreditTermSource
import com.quameria.businessstarter.data.PurchaseCreditTerms
import com.quameria.businessstarter.data.SupplierRecord

@Composable
fun rememberPurchaseCreditForm(supplierKey: String): PurchaseCreditFormState {
    // Saved with no keys, so it holds the date of first composition and is restored after
    // recreation instead of being recomputed.
    val todayText = rememberSaveable { CreditDate.display(CreditDate.today()) }
    // Not keyed by supplierKey, so switching supplier keeps the document date the user entered.
    val documentDate = rememberSaveable { mutableStateOf(todayText) }
    // Keyed by supplierKey: when the key changes, the saved value is dropped and days starts empty
    // again; the next three fields reset the same way.
    val days = rememberSaveable(supplierKey) { mutableStateOf("") }
    val special = rememberSaveable(supplierKey) { mutableStateOf(false) }
    val saveUsual = rememberSaveable(supplierKey) { mutableStateOf(true) }
    val agreement = rememberSaveable(supplierKey) { mutableStateOf("") }
    // Keyed on the MutableState objects, so a new form state is built only when a supplierKey
    // change replaces them. Writes through the form state go straight into the saveable states.
    return remember(documentDate, days, special, saveUsual, agreement) {
        PurchaseCreditFormState(documentDate, days, special, saveUsual, agreement, todayText)
    }
}

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun PurchaseCreditFields(
    state: PurchaseCreditFormState,
    supplier: SupplierRecord?,
    newSupplier: Boolean,
    enabled: Boolean = true,
) {
    // Null when there is no supplier or the supplier has no default days; this chooses between the
    // two layouts below.
    val usualDays = supplier?.defaultCreditDays
    var showDatePicker by rememberSaveable { mutableStateOf(false) }
    // Recomputed on every recomposition; any failure from build becomes null, and the summary box
    // then asks the user to complete the fields.
    val preview = runCatching { state.build(supplier, newSupplier) }.getOrNull()

    Text("Condición de crédito", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)

    // With usual days, false keeps the saved condition and true asks for special days for this
    // invoice only.
    if (usualDays != null) {
        // onSelected ignores the choice while disabled, because the dropdown itself receives no
        // enabled flag.
        SimpleDropdown(
            label = "Plazo para esta factura",
            value = state.specialInvoice,
            options = listOf(false, true),
            labelOf = {
                if (it) "Plazo especial solo para esta factura"
                else "Usar condición guardada: $usualDays días"
            },
            onSelected = { if (enabled) state.specialInvoice = it },
        )
        if (state.specialInvoice) {
            InventoryNote(
                "La condición habitual sigue siendo $usualDays días. Este acuerdo se aplica únicamente a esta factura.",
            )
        }
    } else {
        // With no usual days, the note depends on whether the supplier is new.
        InventoryNote(
            if (newSupplier) "Indica el plazo que te dio el proveedor. Se guardará como su condición habitual al registrar la compra."
            else "Este proveedor todavía no tiene una condición de crédito registrada.",
        )
    }

    // Days are typed only when there is no saved condition or a special invoice is chosen.
    if (usualDays == null || state.specialInvoice) {
        // The input keeps digits only and at most four of them, so "1a23456" becomes "1234" and
        // the value can never exceed 9999.
        OutlinedTextField(
            value = state.days,
            onValueChange = { state.days = it.filter { char -> char.isDigit() }.take(4) },
            modifier = Modifier.fillMaxWidth().testTag("credit.days"),
            enabled = enabled,
            label = { Text(if (usualDays == null) "Días de crédito *" else "Días acordados para esta factura *") },
            supportingText = { Text("Días calendario desde la fecha del documento") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A chip shows as selected only when the text matches exactly, so "030" does not
            // highlight 30.
            listOf(15, 30, 45, 60, 90).forEach { quickDays ->
                FilterChip(
                    selected = state.days == quickDays.toString(),
                    onClick = { state.days = quickDays.toString() },
                    label = { Text("$quickDays días") },
                    enabled = enabled,
                )
            }
        }
        // The checkbox appears only for an existing supplier without saved days; for a new
        // supplier it stays hidden.
        if (usualDays == null && !newSupplier) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                    checked = state.saveUsual,
                    onCheckedChange = { state.saveUsual = it },
                    enabled = enabled,
                )
                Text(
                    "Guardar como condición habitual del proveedor",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // Passes the parsed date when the text is valid and the raw text otherwise, so partially typed
    // input is kept.
    DateInput(
        label = "Fecha del documento",
        value = runCatching { CreditDate.fromDisplay(state.documentDate) }.getOrElse { state.documentDate },
        onValueChange = { state.documentDate = displayDate(it) },
        modifier = Modifier.testTag("credit.documentDate"),
        enabled = enabled,
    )
    TextButton(
        onClick = { showDatePicker = true },
        enabled = enabled,
    ) { Text("Calendario") }

    // The agreement note appears for a special invoice, or for an existing supplier without usual
    // days whose days will not be saved. For example, an existing supplier with no saved days and
    // the checkbox cleared shows it. Text in a hidden field stays in state.
    if ((state.specialInvoice && usualDays != null) || (usualDays == null && !newSupplier && !state.saveUsual)) {
        // Input is cut to 500 characters.
        OutlinedTextField(
            value = state.agreement,
            onValueChange = { state.agreement = it.take(500) },
            modifier = Modifier.fillMaxWidth().testTag("credit.agreement"),
            enabled = enabled,
            label = { Text("Nota del acuerdo") },
            minLines = 2,
        )
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text("Fecha de vencimiento", style = MaterialTheme.typography.labelLarge)
            // Shows the computed due date, or a prompt while build fails.
            Text(
                text = preview?.let { CreditDate.display(it.dueDate) } ?: "Completa la fecha y los días",
                modifier = Modifier.testTag("credit.dueDate"),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // Shows how the due date was derived, for example a document date plus "30 días
            // calendario".
            preview?.let {
                Text(
                    "${CreditDate.display(it.documentDate)} + ${it.days} días calendario",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
    // Warns only when the due date is strictly before today; a due date of today shows no warning.
    if (preview != null && preview.dueDate < CreditDate.today()) {
        Text(
            "El documento ya está vencido según la fecha indicada.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    if (showDatePicker) {
        // The picker opens on the typed date, or on today when the text does not parse.
        val selectedDate = runCatching { CreditDate.fromDisplay(state.documentDate) }
            .getOrElse { CreditDate.today() }
        // Restricts picker navigation to the years 1900 through 2100.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = CreditDate.pickerMillis(selectedDate),
            yearRange = 1900..2100,
        )
        // Aplicar stays disabled until a date is selected. It writes the chosen date back as
        // display text and closes the dialog; Cancelar and outside dismissal close it without
        // changing anything.
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(
                    enabled = pickerState.selectedDateMillis != null,
                    onClick = {
                        pickerState.selectedDateMillis?.let { millis ->
                            state.documentDate = CreditDate.display(CreditDate.fromPicker(millis))
                        }
                        showDatePicker = false
                    },
                ) { Text("Aplicar") }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) { Text("Cancelar") }
            },
        ) {
            DatePicker(state = pickerState)
        }
    }
}

/**
 * Shows an issue text first when one is given, even if terms exist. When there is no issue and
 * terms is null, it shows a neutral placeholder. Otherwise it shows the label with the due date,
 * the document date, and optional extra lines.
 */
@Composable
fun PurchaseCreditSummary(terms: PurchaseCreditTerms?, issue: String? = null) {
    when {
        issue != null -> Text(issue, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        terms == null -> Text(
            "Sin plazo de crédito registrado",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        else -> Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                "${terms.label} · Vence ${CreditDate.display(terms.dueDate)}",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall,
            )
            Text("Documento: ${CreditDate.display(terms.documentDate)}", style = MaterialTheme.typography.labelSmall)
            // The supplier's unchanged usual days are shown only for special terms that carry a
            // supplier default.
            if (terms.source == CreditTermSource.SPECIAL && terms.supplierDefaultDays != null) {
                Text(
                    "Habitual del proveedor: ${terms.supplierDefaultDays} días (sin cambio)",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // A blank agreement is skipped rather than shown as an empty line.
            if (terms.agreement.isNotBlank()) {
                Text(terms.agreement, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
