/*
 * Shows an export button and a bottom sheet for sharing finance reports. The button opens the
 * sheet when the export capability is granted and otherwise calls onUpgrade. The sheet offers
 * current-month Excel, PDF or CSV, or a year-and-month picker that produces an Excel range. Every
 * choice goes through the local dispatch, which asks the controller to export and hands the
 * resulting payload to shareFinanceReport. While state.exporting is true, the button and the
 * picker controls are disabled.
 */
package com.quameria.businessstarter.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.DataObject
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.finance.FinanceController
import com.quameria.businessstarter.finance.FinanceState
import java.time.LocalDate
import java.time.Month
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

/**
 * The opt-in is required because ModalBottomSheet and rememberModalBottomSheetState are
 * experimental Material 3 APIs.
 */
@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun FinancePeriodExport(state: FinanceState, controller: FinanceController, compact: Boolean, onUpgrade: () -> Unit) {
    // today is fixed to one time zone and remembered, so it does not change across recompositions.
    // The month bound and the range end both come from it.
    val ctx = LocalContext.current; val today = remember { LocalDate.now(ZoneId.of("America/El_Salvador")) }; val actual = remember { YearMonth.from(today) }
    // show and monthSelection use plain remember, so the sheet and the picker view reset when the
    // activity is recreated. The chosen year and month survive recreation.
    var show by remember { mutableStateOf(false) }; var monthSelection by remember { mutableStateOf(false) }
    // Year and month are kept as strings because they serve directly as the selection keys passed
    // to FinanceChoice. They are parsed only when the range is built.
    var year by rememberSaveable { mutableStateOf(actual.year.toString()) }; var month by rememberSaveable { mutableStateOf(actual.monthValue.toString()) }
    // error is set only by a failed share in dispatch.
    var error by remember { mutableStateOf<String?>(null) }
    // The defaults mean PDF and CSV export the current month with a null layout. Only the Excel
    // paths pass a layout.
    fun dispatch(format: String, period: String = "THIS_MONTH", layout: String? = null) {
        // runCatching catches any exception thrown while sharing the payload and turns it into a
        // visible message under the button. It does not affect the export itself.
        controller.export(format, period, layout) { payload -> runCatching { shareFinanceReport(ctx, payload) }.onFailure { error = "No se pudo compartir el archivo. Vuelve a intentarlo." } }
        // The sheet closes as soon as export is requested, not when the payload arrives.
        show = false
    }
    // A null context or a false cap result both lead to onUpgrade instead of opening the sheet.
    // compact only removes the top padding and shortens the label.
    Button(onClick = { if (state.context?.cap("export") == true) show = true else onUpgrade() }, modifier = Modifier.fillMaxWidth().padding(top = if (compact) 0.dp else 12.dp).heightIn(min = 53.dp), enabled = !state.exporting, shape = RoundedCornerShape(16.dp), colors = ButtonDefaults.buttonColors(containerColor = So50Wine)) { Icon(Icons.Outlined.IosShare, null, Modifier.size(19.dp)); Spacer(Modifier.width(8.dp)); Text(if (compact) "Exportar" else "Exportar reporte", fontWeight = FontWeight.SemiBold) }
    error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    // skipPartiallyExpanded makes the sheet open fully expanded, with no half-height state.
    if (show) ModalBottomSheet(onDismissRequest = { show = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Exportar finanzas", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = So50Ink)
            Text("Excel contiene Consolidado, Corte semanal y Base de movimientos.", style = MaterialTheme.typography.bodySmall, color = So50Muted)
            if (!monthSelection) {
                FinanceExportOption("Mes actual · Excel", "Operaciones registradas este mes", Icons.Outlined.TableChart) { dispatch("XLSX", "THIS_MONTH", "FINANCE_513") }
                FinanceExportOption("Elegir otro mes · Excel", "Selecciona un año y un mes", Icons.Outlined.CalendarMonth) { monthSelection = true }
                HorizontalDivider(color = So50Line)
                Text("Otros formatos del mes actual", style = MaterialTheme.typography.labelMedium, color = So50Muted)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton({ dispatch("PDF") }, Modifier.weight(1f)) { Icon(Icons.Outlined.PictureAsPdf, null); Spacer(Modifier.width(6.dp)); Text("PDF") }
                    OutlinedButton({ dispatch("CSV") }, Modifier.weight(1f)) { Icon(Icons.Outlined.DataObject, null); Spacer(Modifier.width(6.dp)); Text("CSV") }
                }
            } else {
                // The years run from the current year down to 2000, newest first. Each year string
                // serves as both the key and the label.
                FinanceChoice("Año", year, (2000..actual.year).reversed().map { it.toString() to it.toString() }, { year = it }, !state.exporting)
                // Month keys are the numbers 1 to 12 as strings. Their labels are the full month
                // names in the es-SV locale.
                FinanceChoice("Mes", month, (1..12).map { it.toString() to Month.of(it).getDisplayName(TextStyle.FULL, Locale("es", "SV")) }, { month = it }, !state.exporting)
                // selected is null when either string does not parse or the month is out of range.
                // valid also rejects months after the current one. For example, choosing a later
                // month of the current year disables the generate button.
                val selected = runCatching { YearMonth.of(year.toInt(), month.toInt()) }.getOrNull(); val valid = selected != null && !selected.isAfter(actual)
                Text("Los resultados corresponden al mes seleccionado. Los balances se identifican por su fecha real de consulta; no se inventan saldos históricos.", style = MaterialTheme.typography.bodySmall, color = So50Muted)
                // The range ends at the month's last day, or today if that is earlier
                Button({ selected?.let { dispatch("XLSX", "RANGE:" + it.atDay(1) + ":" + minOf(it.atEndOfMonth(), today), "FINANCE_513") } }, Modifier.fillMaxWidth(), enabled = valid && !state.exporting, colors = ButtonDefaults.buttonColors(containerColor = So50Wine)) { Text("Generar Excel del mes seleccionado") }
                // Going back keeps the chosen year and month, so reopening the picker shows the
                // same values.
                TextButton({ monthSelection = false }, Modifier.fillMaxWidth()) { Text("Volver") }
            }
            Spacer(Modifier.height(10.dp))
        }
    }
}

/**
 * Builds a full-width tappable card with a tinted icon badge, a title and subtitle column that
 * takes the remaining width, and a trailing chevron. The whole card triggers onClick.
 */
@Composable private fun FinanceExportOption(title: String, subtitle: String, icon: ImageVector, onClick: () -> Unit) {
    Surface(onClick, Modifier.fillMaxWidth(), shape = RoundedCornerShape(15.dp), color = Color.White, border = BorderStroke(1.dp, So50Line)) { Row(Modifier.padding(13.dp), verticalAlignment = Alignment.CenterVertically) { Surface(shape = RoundedCornerShape(11.dp), color = So50Rose) { Icon(icon, null, Modifier.padding(9.dp).size(23.dp), tint = So50Wine) }; Column(Modifier.weight(1f).padding(start = 12.dp)) { Text(title, fontWeight = FontWeight.SemiBold, color = So50Ink); Text(subtitle, style = MaterialTheme.typography.labelSmall, color = So50Muted) }; Icon(Icons.Outlined.ChevronRight, null, tint = So50Muted) } }
}
