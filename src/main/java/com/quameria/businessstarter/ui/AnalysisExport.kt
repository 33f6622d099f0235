/*
 * Renders an export button that, when the finance state allows it, opens a bottom sheet of report
 * choices and passes the chosen format, period and layout strings to FinanceController.export.
 * Three local flags drive the flow: choosing shows the sheet, historical swaps the quick
 * current-month options (XLSX, PDF, CSV) for a year and month picker, and validation holds a
 * sharing error shown under the button. Every choice goes through the private export helper, which
 * shares the controller's result with shareFinanceReport and then closes the sheet. The picked
 * year and month survive recreation through rememberSaveable, but the sheet and view flags do not.
 */
package com.quameria.businessstarter.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.finance.FinanceController
import com.quameria.businessstarter.finance.FinanceState
import java.time.LocalDate
import java.time.Month
import java.time.YearMonth
import java.time.ZoneOffset
import java.time.format.TextStyle
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AnalysisExport(
    state: FinanceState,
    controller: FinanceController,
    compact: Boolean = false,
    onUpgrade: () -> Unit
) {
    val choosing = remember { mutableStateOf(false) }
    val historical = remember { mutableStateOf(false) }
    // Today's date is taken at a fixed UTC-6 offset, not the device zone. It is remembered once,
    // so it stays the same while this composable stays in composition. It bounds the year list,
    // the future-month check and the end of the current month's range.
    val today = remember { LocalDate.now(ZoneOffset.ofHours(-6)) }
    // Year and month are kept as strings so they match the keys of the FinanceChoice lists below.
    // The month is unpadded (monthValue.toString()), which matches keys "1" through "12".
    val selectedYear = rememberSaveable { mutableStateOf(today.year.toString()) }
    val selectedMonth = rememberSaveable { mutableStateOf(today.monthValue.toString()) }
    // Null means no message. Only the export callback writes this; a successful share clears it
    // and a failed share sets the Spanish error text.
    val validation = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // If state.context is null, or cap returns anything but true, the safe call and the == true
    // comparison send the user to onUpgrade instead of opening the sheet.
    val basicUse = remember(state, onUpgrade) {
        {
            if (state.context?.let { cap(it, "export") } == true) choosing.value = true else onUpgrade()
        }
    }
    // The button is disabled while state.exporting is true, so the sheet cannot be reopened during
    // an export in progress.
    OutlinedButton(
        onClick = basicUse,
        enabled = !state.exporting,
        modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp)
    ) {
        Icon(Icons.Outlined.IosShare, null, Modifier.size(19.dp))
        Spacer(Modifier.width(10.dp))
        Text(
            if (compact) "Exportar" else "Exportar reporte"
        )
    }
    // The message sits outside the sheet, so a sharing failure stays visible after export has
    // closed the sheet.
    validation.value?.let { message ->
        Text(
            message,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall
        )
    }
    if (choosing.value) {
        // Dismissing hides the sheet but leaves historical as it was, so reopening shows whichever
        // view was last active.
        val dismiss = remember { { choosing.value = false } }
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(onDismissRequest = dismiss, sheetState = sheetState) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 22.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Exportar flujo de caja",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Excel organiza un consolidado, un corte semanal y todos los movimientos del período.",
                    style = MaterialTheme.typography.bodySmall,
                    color = So50Muted
                )
                // When historical is false, the sheet shows the quick current-month options;
                // otherwise it shows the year and month picker.
                if (!historical.value) {
                    So50Panel {
                        Text(
                            "¿Qué flujo deseas exportar?",
                            fontWeight = FontWeight.SemiBold
                        )
                        // The lambda is remembered per controller and context. The validation and
                        // choosing holders it captures are the same objects across recompositions,
                        // so they need no key.
                        val sendCurrentXlsx = remember(controller, context) {
                            {
                                export(
                                    controller,
                                    context,
                                    validation,
                                    choosing,
                                    "XLSX",
                                    "THIS_MONTH",
                                    "FLOW_51"
                                )
                            }
                        }
                        OutlinedButton(
                            onClick = sendCurrentXlsx,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Column(Modifier.fillMaxWidth()) {
                                Text("Hoja de flujo actual", fontWeight = FontWeight.Bold)
                                Text(
                                    "Consolidado, semanas y movimientos del mes vigente",
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                        val selectHistoricalXlsx = remember { { historical.value = true } }
                        OutlinedButton(
                            onClick = selectHistoricalXlsx,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Column(Modifier.fillMaxWidth()) {
                                Text("Hoja de otro mes", fontWeight = FontWeight.Bold)
                                Text(
                                    "Selecciona el año y el mes que deseas revisar",
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                    Text(
                        "Otros formatos del flujo actual",
                        color = So50Muted,
                        style = MaterialTheme.typography.labelLarge
                    )
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The PDF and CSV exports pass no layout, so the helper's default of null
                        // reaches controller.export.
                        val sendCurrentPdf = remember(controller, context) {
                            { export(controller, context, validation, choosing, "PDF", "THIS_MONTH") }
                        }
                        OutlinedButton(onClick = sendCurrentPdf, modifier = Modifier.weight(1f)) {
                            Column {
                                Text("PDF", fontWeight = FontWeight.Bold)
                                Text(
                                    "Documento listo para compartir",
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                        val sendCurrentCsv = remember(controller, context) {
                            { export(controller, context, validation, choosing, "CSV", "THIS_MONTH") }
                        }
                        OutlinedButton(onClick = sendCurrentCsv, modifier = Modifier.weight(1f)) {
                            Column {
                                Text("CSV", fontWeight = FontWeight.Bold)
                                Text(
                                    "Datos simples del mes vigente",
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                } else {
                    So50Panel {
                        Text(
                            "Elige año y mes",
                            fontWeight = FontWeight.SemiBold
                        )
                        // Years run newest first, from today's year down to 2000, using the same
                        // string for key and label. If today's year is Y, the list has Y − 1999
                        // entries.
                        val yearChoices = (2000..today.year).reversed().map {
                            it.toString() to it.toString()
                        }
                        val selectYear = remember(selectedYear) {
                            { value: String -> selectedYear.value = value }
                        }
                        FinanceChoice(
                            "Año",
                            selectedYear.value,
                            yearChoices,
                            selectYear
                        )
                        // Labels are full Spanish month names for the es-SV locale with the first
                        // letter capitalised. Keys stay the plain month numbers, so the label
                        // choice does not affect parsing.
                        val monthChoices = (1..12).map {
                            it.toString() to
                                Month.of(it)
                                    .getDisplayName(TextStyle.FULL, Locale("es", "SV"))
                                    .replaceFirstChar { character ->
                                        character.titlecase(Locale("es", "SV"))
                                    }
                        }
                        val selectMonth = remember(selectedMonth) {
                            { value: String -> selectedMonth.value = value }
                        }
                        FinanceChoice("Mes", selectedMonth.value, monthChoices, selectMonth)
                        val selectedPeriod = remember(
                            selectedYear.value,
                            selectedMonth.value
                        ) {
                            // Parsing is recomputed only when year or month changes. A non-numeric
                            // string or a month outside 1..12 makes YearMonth.of or toInt throw,
                            // and the caught exception leaves the period null.
                            runCatching {
                                YearMonth.of(
                                    selectedYear.value.toInt(),
                                    selectedMonth.value.toInt()
                                )
                            }.getOrNull()
                        }
                        // The current month is allowed and later months are not. If today falls
                        // inside month M, the first day of M + 1 is after today, so the Generate
                        // button stays disabled for it.
                        val validPeriod = selectedPeriod != null &&
                            !selectedPeriod.atDay(1).isAfter(today)
                        Text(
                            "Se incluirán los movimientos registrados durante el mes elegido.",
                            style = MaterialTheme.typography.bodySmall,
                            color = So50Muted
                        )
                        // The lambda does nothing when the period is null. Because of the ?.let,
                        // its type is () -> Unit?, which is why the Button wraps it in its own
                        // onClick lambda.
                        val createHistorical = remember(
                            selectedPeriod,
                            today,
                            controller,
                            context
                        ) {
                            {
                                selectedPeriod?.let { month ->
                                    // The current month is cut off at today.
                                    val end = minOf(month.atEndOfMonth(), today)
                                    export(
                                        controller,
                                        context,
                                        validation,
                                        choosing,
                                        "XLSX",
                                        "RANGE:${month.atDay(1)}:$end",
                                        "FLOW_51"
                                    )
                                }
                            }
                        }
                        // Unlike the quick options, this button is also gated on validPeriod and
                        // on no export being in progress.
                        Button(
                            onClick = { createHistorical() },
                            enabled = validPeriod && !state.exporting,
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(containerColor = So50Wine)
                        ) {
                            Text("Generar Excel")
                        }
                        // Going back keeps the selected year and month, so returning to the picker
                        // shows the previous choice.
                        val returnToCurrent = remember { { historical.value = false } }
                        TextButton(
                            onClick = returnToCurrent,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text("Volver a la hoja del mes actual")
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
            }
        }
    }
}

/**
 * The helper forwards the format, period and layout strings to controller.export. It turns the
 * result into a shared report, or into a message in validation if sharing throws, then hides the
 * sheet.
 */
private fun export(
    controller: FinanceController,
    context: Context,
    validation: MutableState<String?>,
    choosing: MutableState<Boolean>,
    format: String,
    period: String? = null,
    layout: String? = null
) {
    // Only exceptions thrown by shareFinanceReport inside the callback are caught here. A success
    // also clears a message left by an earlier failure.
    controller.export(format, period, layout) { result ->
        runCatching { shareFinanceReport(context, result) }
            .onSuccess { validation.value = null }
            .onFailure {
                validation.value =
                    "No se pudo compartir el reporte. Inténtalo nuevamente."
            }
    }
    // This runs after controller.export returns, whether or not the callback has run yet, so the
    // sheet closes without waiting for the sharing result.
    choosing.value = false
}
