/*
 * Renders the analysis-period selector for a finance screen in Compose, with helpers that read a
 * JSON context to decide which periods and projection statuses apply. The selection lives only in
 * FinanceState.period, either a preset key such as "THIS_MONTH" or a "RANGE:from:to" key built
 * from the date-range dialog, and every change goes through controller.selectPeriod. Premium
 * status comes from the context and is remembered while the context is absent. A context that
 * reports non-premium forces the period back to "THIS_MONTH".
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quameria.businessstarter.finance.FinanceController
import com.quameria.businessstarter.finance.FinanceState

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

import org.json.JSONObject

/**
 * Non-premium callers get only the current month, so the chip row shrinks to a single button.
 */
internal fun analysisPeriodChoices(premium: Boolean): List<Pair<String, String>> =
    if (premium) listOf(
        "THIS_MONTH" to "Este mes",
        "LAST_MONTH" to "Mes pasado",
        "LAST_3_MONTHS" to "3 meses"
    ) else listOf("THIS_MONTH" to "Este mes")

internal fun analysisCanProject(context: JSONObject): Boolean =
    context.cap("premium") && context.cap("projections")

/**
 * Without both capabilities the result is "UPGRADE". Otherwise a projection object decides by its
 * ready flag. With no projection, a missing scope or any reportScope other than "ALL" gives
 * "CONSOLIDATED_SCOPE", and only an "ALL" scope falls through to "INSUFFICIENT_HISTORY".
 */
internal fun analysisProjectionStatus(context: JSONObject): String =
    if (!analysisCanProject(context)) "UPGRADE"
    else {
        val projection = context.optJSONObject("projection")
        when {
            projection != null -> if (projection.optBoolean("ready")) "READY" else "INSUFFICIENT_HISTORY"
            context.optJSONObject("scope")?.optString("reportScope") != "ALL" -> "CONSOLIDATED_SCOPE"
            else -> "INSUFFICIENT_HISTORY"
        }
    }

/**
 * Accepts an ordered range that ends no later than today and starts no earlier than the year 2000.
 * LocalDate prints as ISO, so the key reads "RANGE:yyyy-MM-dd:yyyy-MM-dd". A reversed range, one
 * ending tomorrow or one starting in 1999 gives null.
 */
internal fun analysisPeriodKey(from: LocalDate, to: LocalDate, today: LocalDate): String? =
    if (from <= to && to <= today && from >= LocalDate.of(2000, 1, 1)) "RANGE:$from:$to" else null

// Epoch millis of the UTC start of an ISO date, or null when it can't be parsed.
private fun startDay(iso: String?): Long? = runCatching {
    // A null or malformed string makes LocalDate.parse throw, and runCatching turns that into
    // null.
    LocalDate.parse(iso).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()
}.getOrNull()

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun AnalysisPeriod(state: FinanceState, controller: FinanceController) {
    // Holds the last known premium value and survives configuration changes, so the layout doesn't
    // flip to Free while the context reloads.
    var remembered by rememberSaveable { mutableStateOf(false) }
    val fresh = state.context?.cap("premium")
    // Only a non-null value is copied, so a context that goes null keeps the previous answer.
    LaunchedEffect(fresh) { fresh?.let { remembered = it } }
    val premium = fresh ?: remembered
    // Keyed on the period as well, so a non-premium user who somehow selects another period is
    // reset again. It checks for false rather than null so an unknown context never triggers a
    // reset.
    LaunchedEffect(fresh, state.period) {
        if (fresh == false && state.period != "THIS_MONTH") controller.selectPeriod("THIS_MONTH")
    }
    val period = state.context?.optJSONObject("period")
    var showPicker by remember { mutableStateOf(false) }
    // Recomputed only when the dates or period change. It falls back to "Período actual" when
    // either date is blank, missing or unparsable.
    val label = remember(period?.optString("from"), period?.optString("to"), state.period) {
        val from = period?.optString("from")?.takeIf { it.isNotBlank() }
        val to = period?.optString("to")?.takeIf { it.isNotBlank() }
        from?.let { start -> to?.let { end -> runCatching {
            val format = DateTimeFormatter.ofPattern("d MMM", Locale("es", "SV"))
            "${LocalDate.parse(start).format(format)} – ${LocalDate.parse(end).format(format)}"
        }.getOrNull() } } ?: "Período actual"
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Período de análisis", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, color = So50Ink)
        Surface(shape = RoundedCornerShape(14.dp), color = Color(0xFFF0EDF0)) {
            Row(Modifier.fillMaxWidth().padding(4.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.Top) {
                analysisPeriodChoices(premium).forEach { (id, text) ->
                    val selected = state.period == id
                    // Disabled while submitting, before a context exists, or for the chip already
                    // selected, so tapping the current period sends nothing.
                    Surface(onClick = { controller.selectPeriod(id) }, modifier = Modifier.weight(1f).heightIn(min = 40.dp),
                        enabled = !state.submitting && state.context != null && !selected,
                        shape = RoundedCornerShape(11.dp), color = if (selected) So50Wine else Color.Transparent) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(text, style = MaterialTheme.typography.labelMedium, maxLines = 1,
                                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                                color = if (selected) Color.White else So50Ink)
                        }
                    }
                }
            }
        }
        if (premium) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(label, Modifier.weight(1f), style = MaterialTheme.typography.labelMedium, color = So50Muted)
            OutlinedButton(onClick = { showPicker = true }, enabled = !state.submitting) { Text("Calendario") }
        } else {
            Text("Tu plan Free muestra el mes actual.", style = MaterialTheme.typography.labelSmall, color = So50Muted)
        }
    }
    // The premium check also hides an open dialog if premium is lost, though showPicker stays
    // true.
    if (showPicker && premium) {
        // Only a three-part "RANGE" key seeds the picker. Any preset key passes null to startDay,
        // and the picker opens empty.
        val parts = state.period.split(":")
        val range = parts.takeIf { it.size == 3 && it.first() == "RANGE" }
        val picker = rememberDateRangePickerState(startDay(range?.getOrNull(1)), startDay(range?.getOrNull(2)))
        // The picker reports UTC-midnight millis, matching startDay, so dates round-trip without
        // shifting a day.
        val start = picker.selectedStartDateMillis?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }
        val end = picker.selectedEndDateMillis?.let { Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate() }
        // Today is taken at a fixed UTC−6 offset. The key stays null until both ends are picked
        // and valid, which keeps "Aplicar" disabled.
        val selected = start?.let { first -> end?.let { last -> analysisPeriodKey(first, last, LocalDate.now(ZoneOffset.ofHours(-6))) } }
        DatePickerDialog(onDismissRequest = { showPicker = false }, confirmButton = {
            TextButton(onClick = { selected?.let(controller::selectPeriod); showPicker = false }, enabled = selected != null) { Text("Aplicar") }
        }, dismissButton = {
        TextButton(onClick = { showPicker = false }) { Text("Cerrar") } }) {
            DateRangePicker(state = picker, modifier = Modifier.fillMaxWidth().height(475.dp), title = { Text("Selecciona fechas") },
                showModeToggle = false, headline = { Text("Mar, 8 jul") })
        }
    }
}
