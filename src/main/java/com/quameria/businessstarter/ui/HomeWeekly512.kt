package com.quameria.businessstarter.ui

import androidx.compose.ui.graphics.Color
import org.json.JSONObject
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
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
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.finance.FinanceController
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.ui.draw.clip

// Colour and zone constants and the helpers that lay out the weeks of a month for the home screen.
val HomeSales512 = Color(0xFF800020)
val HomeExpenses512 = Color(0xFF26303B)
private val HomeTrack512 = Color(0xFFF0F1F5)
private val HomeMuted512 = Color(0xFF747C87)
val HomeZone512: ZoneId = ZoneId.of("America/El_Salvador")

// Weeks start on Monday; days outside the month are null.
fun homeMonthWeeks512(month: YearMonth): List<List<LocalDate?>> {
    var start = month.atDay(1)
    // Step back to Monday; if the 1st is a Wednesday, the first row starts two days earlier and
    // its first two cells are null.
    while (start.dayOfWeek != DayOfWeek.MONDAY) start = start.minusDays(1)
    val end = month.atEndOfMonth()
    val weeks = mutableListOf<List<LocalDate?>>()
    while (!start.isAfter(end)) {
        weeks += List(7) { offset ->
            start.plusDays(offset.toLong()).takeIf { YearMonth.from(it) == month }
        }
        start = start.plusDays(7)
    }
    return weeks
}

fun homeShowTrack512(day: LocalDate?, today: LocalDate, sale: Long?, expense: Long?): Boolean = day != null

/**
 * Only past days count; null or non-positive amounts mean no activity.
 */
fun homeNoOperations54(day: LocalDate?, today: LocalDate, sale: Long?, expense: Long?): Boolean =
    day != null && day.isBefore(today) && (sale ?: 0L) <= 0L && (expense ?: 0L) <= 0L

fun homeWeekIndex512(month: YearMonth, today: LocalDate): Int {
    val weeks = homeMonthWeeks512(month)
    // Other months open on week 0; coerceAtLeast turns a missed lookup (-1) into 0.
    return if (YearMonth.from(today) == month) weeks.indexOfFirst { today in it }.coerceAtLeast(0) else 0
}

// Moving is allowed within the month's weeks, but never past the current week or into a future month.
fun homeCanMove512(current: Int, delta: Int, month: YearMonth, today: LocalDate): Boolean {
    val target = current + delta
    val weeks = homeMonthWeeks512(month)
    if (target >= 0 && target < weeks.size && !month.isAfter(YearMonth.from(today))) {
        // In the current month, the target may not pass today's week.
        return !(month == YearMonth.from(today) && target > homeWeekIndex512(month, today))
    }
    return false
}

/**
 * A missing or JSON-null value shows a dash, not zero.
 */
private fun homeMoney512(row: JSONObject?, key: String): String =
    if (row != null && row.has(key) && !row.isNull(key)) money(row.optLong(key)) else "\u2014"

// Read and write accessors that the weekly section uses to get and set its state-backed values.

private fun readSelectedMonth(selectedMonth: androidx.compose.runtime.MutableState<String>): String = selectedMonth.value

/**
 * Assigning value goes through Compose's snapshot system, so composables that read this state are
 * scheduled to recompose.
 */
private fun writeSelectedMonth(selectedMonth: androidx.compose.runtime.MutableState<String>, value: String) {
    selectedMonth.value = value
}

/**
 * Reads intValue, the primitive Int, so the number is not boxed as it would be through the generic
 * value property.
 */
private fun readSelectedWeek(selectedWeek: androidx.compose.runtime.MutableIntState): Int = selectedWeek.intValue

private fun writeSelectedWeek(selectedWeek: androidx.compose.runtime.MutableIntState, value: Int) {
    selectedWeek.intValue = value
}

private fun readShowPicker(showPicker: androidx.compose.runtime.MutableState<Boolean>): Boolean = showPicker.value

private fun writeShowPicker(showPicker: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    showPicker.value = value
}

private fun readData(data: androidx.compose.runtime.MutableState<org.json.JSONObject?>): org.json.JSONObject? = data.value

/**
 * The state type admits null, so null can be stored here and readers must handle it.
 */
private fun writeData(data: androidx.compose.runtime.MutableState<org.json.JSONObject?>, value: org.json.JSONObject?) {
    data.value = value
}

private fun readLoading(loading: androidx.compose.runtime.MutableState<Boolean>): Boolean = loading.value

private fun writeLoading(loading: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

private fun readError(error: androidx.compose.runtime.MutableState<String?>): String? = error.value

private fun writeError(error: androidx.compose.runtime.MutableState<String?>, value: String?) {
    error.value = value
}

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
    writeError(error, null); writeLoading(loading, true)
    controller.readWeeklyActivity(readSelectedMonth(selectedMonth)) { result ->
        result.onSuccess { writeData(data, it) }
        result.onFailure { writeError(error, it.message) }
        // Runs after either outcome, so loading never stays true once the callback fires.
        writeLoading(loading, false)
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
                writeSelectedMonth(selectedMonth, target.toString())
                writeShowPicker(showPicker, false)
            }
        }
    }
    TextButton(
        onClick = onClick,
        enabled = target != null && !target.isAfter(currentMonth)
    ) { Text("Aplicar") }
}

@Composable
private fun HomePanel512(
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = Color.White,
        shadowElevation = 1.dp,
    ) {
        Column(
            modifier = Modifier.padding(17.dp),
            verticalArrangement = Arrangement.spacedBy(11.dp),
            content = content,
        )
    }
}

@Composable
private fun HomeLegend512(
    label: String,
    color: Color,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(9.dp)
                .background(color, RoundedCornerShape(3.dp)),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = label,
            color = HomeMuted512,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

fun homeStackedRatios512(salesCents: Long?, expensesCents: Long?, maxTotal: Long): HomeStackedRatios512 {
    // Null or negative amounts count as zero, so neither share can go negative.
    val sales = (salesCents ?: 0L).coerceAtLeast(0L).toDouble()
    val expenses = (expensesCents ?: 0L).coerceAtLeast(0L).toDouble()
    val total = sales + expenses
    // An empty total returns all zeros before any division, so no bar is drawn and the 0.04
    // minimum does not apply.
    if (total <= 0.0) return HomeStackedRatios512(0f, 0f, 0f)

    // Bar height relative to the largest total, kept at a small minimum so it stays visible.
    val totalRatio = (total / maxTotal.coerceAtLeast(1L).toDouble()).coerceIn(0.04, 1.0)
    // Both shares are taken of the same total, so they sum to 1. For example, sales 3000, expenses
    // 1000 and maxTotal 8000 give a total ratio of 0.5, with shares 0.75 and 0.25.
    return HomeStackedRatios512(
        totalRatio.toFloat(),
        (sales / total).toFloat(),
        (expenses / total).toFloat(),
    )
}

// Colour constants and the stacked bar that draws the sales and expenses split for the weekly section.

@Composable
private fun HomeStackedBar512(salesCents: Long?, expensesCents: Long?, maxTotal: Long) {
    val s = homeStackedRatios512(salesCents, expensesCents, maxTotal)
    val radius = RoundedCornerShape(5.dp)
    // Bottom alignment makes the filled part grow upward from the base of the 135dp track.
    Box(
        modifier = Modifier.width(26.dp).height(135.dp).clip(radius).background(HomeTrack512),
        contentAlignment = Alignment.BottomCenter,
    ) {
        if (s.heightFraction > 0f) {
            // The second clip rounds the top corners of the filled part too.
            Box(
                modifier = Modifier.fillMaxWidth().fillMaxHeight(s.heightFraction).clip(radius),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // Expenses come first, so they sit on top and sales sit at the bottom. Weights are
                // relative: fractions 0.25 and 0.75 split the filled height 1:3.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Compose rejects a weight of zero or less, so each segment is only added when
                    // its fraction is positive.
                    if (s.expensesFraction > 0f) {
                        Box(
                            modifier = Modifier.fillMaxWidth().weight(s.expensesFraction)
                                .background(HomeExpenses512),
                        )
                    }
                    if (s.salesFraction > 0f) {
                        Box(
                            modifier = Modifier.fillMaxWidth().weight(s.salesFraction)
                                .background(HomeSales512),
                        )
                    }
                }
            }
        }
    }
}
