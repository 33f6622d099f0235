package com.quameria.businessstarter.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quameria.businessstarter.finance.FinanceController
import com.quameria.businessstarter.finance.FinanceState
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import org.json.JSONObject

@Composable
fun HomeWeeklySection512(state: FinanceState, controller: FinanceController) {
    // Remembered once, so today does not roll over while this stays composed.
    val today = remember { LocalDate.now(HomeZone512) }
    val currentMonth = remember { YearMonth.from(today) }
    val selectedMonth = rememberSaveable { mutableStateOf(currentMonth.toString()) }
    val month = remember(selectedMonth.value) { YearMonth.parse(selectedMonth.value) }
    // Keyed on the month, so picking another month resets the week index computed for that month.
    val selectedWeek = rememberSaveable(selectedMonth.value) { mutableIntStateOf(homeWeekIndex512(month, today)) }
    val showPicker = remember { mutableStateOf(false) }
    // These three are keyed on the month, so a new month starts empty and loading before the
    // effect runs.
    val data = remember(selectedMonth.value) { mutableStateOf<JSONObject?>(null) }
    val loading = remember(selectedMonth.value) { mutableStateOf(true) }
    val error = remember(selectedMonth.value) { mutableStateOf<String?>(null) }

    // Reload when the workspace or report scope changes.
    val identity = "${state.context?.optString("workspace_id") ?: ""}|${state.context?.optJSONObject("scope")?.optString("reportScope") ?: ""}"

    LaunchedEffect(selectedMonth.value, identity) {
        // Nothing is requested until a context exists; a change of identity relaunches the effect.
        if (identity.isBlank() || state.context == null) return@LaunchedEffect
        loading.value = true
        error.value = null
        data.value = null
        // Captured so the callback can tell whether its answer still matches the selected month.
        val expected = selectedMonth.value
        controller.readWeeklyActivity(expected) { response ->
            // Ignore answers for a month that is no longer selected.
            if (selectedMonth.value == expected) {
                response.onSuccess {
                    data.value = it
                    error.value = null
                }
                response.onFailure { error.value = it.message ?: "No se pudo consultar este mes." }
                // Only the matching month clears loading, so a late answer never ends the loading
                // state of a newer request.
                loading.value = false
            }
        }
    }

    HomePanel512 {
        WeeklyPanelContent(month, error, loading, controller, selectedMonth, data, selectedWeek, today, showPicker)
    }

    if (showPicker.value) {
        // Not keyed, but dropped when the dialog closes, so each opening starts from the month on
        // screen.
        val year = remember { mutableStateOf(month.year.toString()) }
        val selected = remember { mutableStateOf(month.monthValue.toString()) }
        val target = remember(year.value, selected.value) {
            // Bad input yields null instead of throwing (non-numeric text or a month outside
            // 1..12), which keeps Aplicar disabled.
            runCatching { YearMonth.of(year.value.toInt(), selected.value.toInt()) }.getOrNull()
        }
        AlertDialog(
            onDismissRequest = { showPicker.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (target != null) {
                            selectedMonth.value = target.toString()
                            showPicker.value = false
                        }
                    },
                    enabled = target != null && !target.isAfter(currentMonth),
                ) { Text("Aplicar") }
            },
            dismissButton = {
                TextButton(onClick = { showPicker.value = false }) { Text("Cancelar") }
            },
            title = { Text("Cambiar mes") },
            text = { MonthPickerContent(today, year, selected) },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MonthPickerContent(
    today: java.time.LocalDate,
    year: MutableState<String>,
    selected: MutableState<String>,
) {
    // For year Y this lists Y-8 through Y+1, ten chips. Months of Y+1 are after the current month,
    // so Aplicar stays disabled for them.
    val years = remember(today) { ((today.year - 8)..(today.year + 1)).map { it.toString() } }
    val months = remember {
        listOf(
            1 to "Enero", 2 to "Febrero", 3 to "Marzo", 4 to "Abril",
            5 to "Mayo", 6 to "Junio", 7 to "Julio", 8 to "Agosto",
            9 to "Septiembre", 10 to "Octubre", 11 to "Noviembre", 12 to "Diciembre",
        )
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Elegir mes", fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            years.forEach { value ->
                FilterChip(selected = year.value == value, onClick = { year.value = value }, label = { Text(value) })
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Twelve months in chunks of three give four rows.
            months.chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { (value, label) ->
                        FilterChip(selected = selected.value == value.toString(), onClick = { selected.value = value.toString() }, label = { Text(label) })
                    }
                }
            }
        }
    }
}

@Composable
private fun HomePanel512(content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(22.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(4.dp, shape, clip = false)
            .clip(shape)
            .background(Color.White)
            .border(1.dp, Color(0xFFE6E8F1), shape)
            .padding(14.dp),
        content = { Column(verticalArrangement = Arrangement.spacedBy(12.dp), content = content) },
    )
}

/**
 * Fixed zone, so today and the current month follow it, not the device zone.
 */
private val HomeZone512: ZoneId = ZoneId.of("America/El_Salvador")
