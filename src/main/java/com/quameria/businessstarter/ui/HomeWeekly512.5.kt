package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronLeft
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.finance.FinanceController
import org.json.JSONObject
import java.time.LocalDate
import java.time.Month
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale

// This file holds a part of the weekly home section: the previous and next week
// icons, the date and drag state helpers, the weekly data loader, and the
// year, month and navigation pickers. The rest of the section lives elsewhere.
// Members used here but declared elsewhere:
//   fun homeCanMove512(current: Int, delta: Int, month: YearMonth, today: LocalDate): Boolean
//   private fun selectedMonthOf(selectedMonth: MutableState<String>): String
//   private fun setSelectedMonth(selectedMonth: MutableState<String>, s: String)
//   private fun setShowPicker(showPicker: MutableState<Boolean>, z: Boolean)
//   private fun setData(data: MutableState<JSONObject?>, json: JSONObject)
//   private fun setLoading(loading: MutableState<Boolean>, z: Boolean)
//   private fun setError(error: MutableState<String?>, s: String?)

private val HomeMuted512 = Color(0xFF747C87)

@Composable
private fun PreviousWeekIcon(month: YearMonth, today: LocalDate, selectedWeek: MutableIntState) {
    // The tint only shows whether stepping back one week is allowed. A disallowed step is drawn at
    // 30% alpha.
    Icon(
        Icons.Outlined.ChevronLeft,
        "Semana anterior",
        tint = if (homeCanMove512(selectedWeek.intValue, -1, month, today)) So50Wine else HomeMuted512.copy(alpha = .3f)
    )
}

@Composable
private fun NextWeekIcon(month: YearMonth, today: LocalDate, selectedWeek: MutableIntState) {
    // Same rule as the previous-week icon, checked for one week forward.
    Icon(
        Icons.Outlined.ChevronRight,
        "Semana siguiente",
        tint = if (homeCanMove512(selectedWeek.intValue, 1, month, today)) So50Wine else HomeMuted512.copy(alpha = .3f)
    )
}

private fun detailOf(detail: MutableState<LocalDate>): LocalDate = detail.value

private fun setDetail(detail: MutableState<LocalDate>, date: LocalDate) {
    detail.value = date
}

internal fun dragOf(drag: MutableFloatState): Float = drag.floatValue

internal fun setDrag(drag: MutableFloatState, f: Float) {
    drag.floatValue = f
}

private fun loadWeeklyActivity(
    controller: FinanceController,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    selectedMonth: MutableState<String>,
    data: MutableState<JSONObject?>
) {
    // Clear the old error and show loading before the request. On failure the previous data is
    // kept, because setData runs only on success. The error receives Throwable.message, which can
    // be null.
    setError(error, null); setLoading(loading, true)
    controller.readWeeklyActivity(selectedMonthOf(selectedMonth)) { result ->
        result.onSuccess { setData(data, it) }
        result.onFailure { setError(error, it.message) }
        // Runs after either outcome, so loading never stays true once the callback fires.
        setLoading(loading, false)
    }
}

private fun selectDay(day: LocalDate, detail: MutableState<LocalDate>) {
    setDetail(detail, day)
}

private fun yearOf(year: MutableState<String>): String = year.value

private fun setYear(year: MutableState<String>, s: String) {
    year.value = s
}

private fun selectedOf(selected: MutableState<String>): String = selected.value

private fun setSelected(selected: MutableState<String>, s: String) {
    selected.value = s
}

@Composable
internal fun HomeWeeklyPickers(today: LocalDate, year: MutableState<String>, selected: MutableState<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        FinanceChoice(
            label = "Año",
            value = yearOf(year),
            options = (2000..today.year).reversed().map { it.toString() to it.toString() },
            { setYear(year, it) }
        )
        FinanceChoice(
            label = "Mes",
            value = selectedOf(selected),
            options = (1..12).map { it.toString() to Month.of(it).getDisplayName(TextStyle.FULL, Locale("es", "SV")) },
            { setSelected(selected, it) }
        )
        Text("Navega por las semanas dentro del mes seleccionado.", style = MaterialTheme.typography.bodySmall, color = HomeMuted512)
    }
}

@Composable
internal fun MonthPickerButton(target: YearMonth?, currentMonth: YearMonth, selectedMonth: MutableState<String>, showPicker: MutableState<Boolean>) {
    val onClick = remember(target, currentMonth, selectedMonth) {
        {
            // Clicking applies only a non-null month that is not after currentMonth, the same test
            // that sets enabled below. Otherwise nothing changes and the picker stays open.
            // YearMonth.toString gives ISO form, so March 2024 is stored as "2024-03".
            if (target != null && !target.isAfter(currentMonth)) {
                setSelectedMonth(selectedMonth, target.toString())
                setShowPicker(showPicker, false)
            }
        }
    }
    TextButton(
        onClick = onClick,
        enabled = target != null && !target.isAfter(currentMonth)
    ) { Text("Aplicar") }
}
