/*
 * Draws a weekly bar chart of daily sales and expenses for the home screen. homeMonthWeeks splits
 * a month into Monday-first rows of seven dates. homeWeekIndex and homeCanMove keep the selected
 * week inside the month and stop it from passing today's week. Each HomeWeeklySection overload
 * keeps the selected month as an ISO string and a week index, plus data, loading and error
 * holders. It loads the month through FinanceController.readWeeklyActivity and drops answers for a
 * month that is no longer selected. The panels draw the week strip, stacked bars scaled to the
 * week's largest day, a detail dialog per day and a month picker that refuses future months.
 */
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
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.quameria.businessstarter.finance.FinanceState
import java.time.format.DateTimeFormatter

// Colour and zone constants and the helpers that lay out the weeks of a month for the home screen.
val HomeSales = Color(0xFF800020)
val HomeExpenses = Color(0xFF26303B)
private val HomeTrack = Color(0xFFF0F1F5)
private val HomeMuted = Color(0xFF747C87)
/**
 * LocalDate.now and YearMonth.now are given this zone, so "today" and the current month follow it,
 * not the device's default zone.
 */
val HomeZone: ZoneId = ZoneId.of("America/El_Salvador")

// Weeks start on Monday; days outside the month are null.
fun homeMonthWeeks(month: YearMonth): List<List<LocalDate?>> {
    // Steps back from the 1st to the Monday on or before it. For a month whose 1st is a Wednesday,
    // start moves two days back into the previous month.
    var start = month.atDay(1)
    while (start.dayOfWeek != DayOfWeek.MONDAY) start = start.minusDays(1)
    val end = month.atEndOfMonth()
    val weeks = mutableListOf<List<LocalDate?>>()
    // Each pass emits seven dates and turns days from neighbouring months into null. The loop
    // stops once a week's Monday is past the last day. A 31-day month that starts on a Sunday
    // gives 6 weeks, while one that starts on a Monday gives 5. Every emitted week holds at least
    // one in-month date, which callers rely on when they call first() and last() after
    // filterNotNull.
    while (!start.isAfter(end)) {
        weeks += List(7) { offset ->
            start.plusDays(offset.toLong()).takeIf { YearMonth.from(it) == month }
        }
        start = start.plusDays(7)
    }
    return weeks
}

/**
 * The result depends only on whether day is non-null, so every in-month cell gets a bar track,
 * future days included, and only padding cells get none.
 */
fun homeShowTrack(day: LocalDate?, today: LocalDate, sale: Long?, expense: Long?): Boolean = day != null

/**
 * True only for a day strictly before today whose sales and expenses are both zero or less. Null
 * amounts count as zero, and today itself always gives false.
 */
fun homeNoOperations(day: LocalDate?, today: LocalDate, sale: Long?, expense: Long?): Boolean =
    day != null && day.isBefore(today) && (sale ?: 0L) <= 0L && (expense ?: 0L) <= 0L

/**
 * For the current month this is the index of the row that contains today. For any other month it
 * is 0. coerceAtLeast(0) turns a not-found -1 into 0.
 */
fun homeWeekIndex(month: YearMonth, today: LocalDate): Int {
    val weeks = homeMonthWeeks(month)
    return if (YearMonth.from(today) == month) weeks.indexOfFirst { today in it }.coerceAtLeast(0) else 0
}

// Moving is allowed within the month's weeks, but never past the current week or into a future month.
fun homeCanMove(current: Int, delta: Int, month: YearMonth, today: LocalDate): Boolean {
    // The target can fall outside the month's rows. The range check below rejects it rather than
    // clamping it.
    val target = current + delta
    val weeks = homeMonthWeeks(month)
    // A future month rejects every move in both directions. A past month allows any in-range row.
    if (target >= 0 && target < weeks.size && !month.isAfter(YearMonth.from(today))) {
        // In the current month the target may not pass today's row. With today in row 2, current 2
        // and delta +1 give target 3, which is above 2, so the result is false. Delta -1 gives 1,
        // which is allowed.
        return !(month == YearMonth.from(today) && target > homeWeekIndex(month, today))
    }
    return false
}

/**
 * The amount is formatted with money only when the key exists and is not JSON null. Otherwise the
 * placeholder string is shown, so a missing value never appears as zero.
 */
private fun homeMoney(row: JSONObject?, key: String): String =
    if (row != null && row.has(key) && !row.isNull(key)) money(row.optLong(key)) else "\u2014"

// Read and write accessors that the weekly section uses to get and set its state-backed values.

private fun readSelectedMonth(selectedMonth: androidx.compose.runtime.MutableState<String>): String = selectedMonth.value

private fun writeSelectedMonth(selectedMonth: androidx.compose.runtime.MutableState<String>, value: String) {
    selectedMonth.value = value
}

private fun readSelectedWeek(selectedWeek: androidx.compose.runtime.MutableIntState): Int = selectedWeek.intValue

private fun writeSelectedWeek(selectedWeek: androidx.compose.runtime.MutableIntState, value: Int) {
    selectedWeek.intValue = value
}

private fun readShowPicker(showPicker: androidx.compose.runtime.MutableState<Boolean>): Boolean = showPicker.value

private fun writeShowPicker(showPicker: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    showPicker.value = value
}

private fun readData(data: androidx.compose.runtime.MutableState<org.json.JSONObject?>): org.json.JSONObject? = data.value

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
//   fun homeCanMove(current: Int, delta: Int, month: YearMonth, today: LocalDate): Boolean
//   private fun selectedMonthOf(selectedMonth: MutableState<String>): String
//   private fun setSelectedMonth(selectedMonth: MutableState<String>, s: String)
//   private fun setShowPicker(showPicker: MutableState<Boolean>, z: Boolean)
//   private fun setData(data: MutableState<JSONObject?>, json: JSONObject)
//   private fun setLoading(loading: MutableState<Boolean>, z: Boolean)
//   private fun setError(error: MutableState<String?>, s: String?)


@Composable
private fun PreviousWeekIcon(month: YearMonth, today: LocalDate, selectedWeek: MutableIntState) {
    // The icon's tint and the enabled flag of the IconButton around it are computed separately
    // with the same homeCanMove call. Both must change together, or a disabled arrow would look
    // active.
    Icon(
        Icons.Outlined.ChevronLeft,
        "Semana anterior",
        tint = if (homeCanMove(selectedWeek.intValue, -1, month, today)) So50Wine else HomeMuted.copy(alpha = .3f)
    )
}

@Composable
private fun NextWeekIcon(month: YearMonth, today: LocalDate, selectedWeek: MutableIntState) {
    // This mirrors PreviousWeekIcon with delta +1, so the tint turns muted when the next row is
    // past today's week or outside the month.
    Icon(
        Icons.Outlined.ChevronRight,
        "Semana siguiente",
        tint = if (homeCanMove(selectedWeek.intValue, 1, month, today)) So50Wine else HomeMuted.copy(alpha = .3f)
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

/**
 * The Retry button of WeeklyPanelContent calls this. It reads the selected month at call time and
 * writes whichever answer comes back into data, loading and error.
 */
private fun loadWeeklyActivity(
    controller: FinanceController,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    selectedMonth: MutableState<String>,
    data: MutableState<JSONObject?>
) {
    // Clear the old error and show loading before the request. On failure the previous data is
    // kept, because setData runs only on success. The error receives Throwable.message, or a
    // default text when it is null.
    writeError(error, null); writeLoading(loading, true)
    controller.readWeeklyActivity(readSelectedMonth(selectedMonth)) { result ->
        result.onSuccess { writeData(data, it) }
        result.onFailure { writeError(error, it.message ?: "No se pudo consultar este mes.") }
        // Runs after both result branches, so the spinner stops on success and on failure alike.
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

/**
 * Two FinanceChoice controls edit year and selected as plain strings, and the trailing lambda
 * stores the chosen option key. HomeWeeklyMonthPicker later turns the pair into a YearMonth.
 * Nothing here blocks a future month, because the Apply button does that check.
 */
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
        Text("Navega por las semanas dentro del mes seleccionado.", style = MaterialTheme.typography.bodySmall, color = HomeMuted)
    }
}

@Composable
internal fun MonthPickerButton(target: YearMonth?, currentMonth: YearMonth, selectedMonth: MutableState<String>, showPicker: MutableState<Boolean>) {
    // The click lambda is remembered per target and current month, so it always captures the
    // latest target. It writes only a non-null month that is not after currentMonth, in the same
    // ISO form that YearMonth.parse reads back.
    val onClick = remember(target, currentMonth, selectedMonth) {
        {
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

/**
 * The order of the modifiers matters. The shadow is drawn before the clip and with clip = false,
 * so it stays visible outside the rounded shape. Background and border follow the clip, and
 * padding comes last so the content sits inside the border.
 */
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

@Composable
private fun HomeLegend(
    label: String,
    color: Color,
) {
    // A small rounded square in the series colour, followed by the label in the muted colour.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(9.dp)
                .background(color, RoundedCornerShape(3.dp)),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = label,
            color = HomeMuted,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Null and negative amounts become 0. If both are 0, all three values are 0 and no bar is drawn.
 * The three values are the height share, then the sales share, then the expenses share.
 */
fun homeStackedRatios(salesCents: Long?, expensesCents: Long?, maxTotal: Long): HomeStackedRatios {
    val sales = (salesCents ?: 0L).coerceAtLeast(0L).toDouble()
    val expenses = (expensesCents ?: 0L).coerceAtLeast(0L).toDouble()
    val total = sales + expenses
    if (total <= 0.0) return HomeStackedRatios(0f, 0f, 0f)

    // Bar height relative to the largest total, kept at a small minimum so it stays visible.
    val totalRatio = (total / maxTotal.coerceAtLeast(1L).toDouble()).coerceIn(0.04, 1.0)
    return HomeStackedRatios(
        totalRatio.toFloat(),
        (sales / total).toFloat(),
        (expenses / total).toFloat(),
    )
}

// Colour constants and the stacked bar that draws the sales and expenses split for the weekly section.

@Composable
private fun HomeStackedBar(salesCents: Long?, expensesCents: Long?, maxTotal: Long) {
    val s = homeStackedRatios(salesCents, expensesCents, maxTotal)
    val radius = RoundedCornerShape(5.dp)
    // The outer box is the fixed 26 by 135 dp track. The filled part is anchored at the bottom and
    // takes heightFraction of the track's height.
    Box(
        modifier = Modifier.width(26.dp).height(135.dp).clip(radius).background(HomeTrack),
        contentAlignment = Alignment.BottomCenter,
    ) {
        if (s.heightFraction > 0f) {
            Box(
                modifier = Modifier.fillMaxWidth().fillMaxHeight(s.heightFraction).clip(radius),
                contentAlignment = Alignment.BottomCenter,
            ) {
                // Inside the filled part, expenses sit above sales. The weights split the height
                // by share, so a 0.25 and 0.75 split gives a quarter expenses on top and three
                // quarters sales below.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Compose rejects a weight that is not positive, so each segment is added only
                    // when its share is above zero.
                    if (s.expensesFraction > 0f) {
                        Box(
                            modifier = Modifier.fillMaxWidth().weight(s.expensesFraction)
                                .background(HomeExpenses),
                        )
                    }
                    if (s.salesFraction > 0f) {
                        Box(
                            modifier = Modifier.fillMaxWidth().weight(s.salesFraction)
                                .background(HomeSales),
                        )
                    }
                }
            }
        }
    }
}

/**
 * State-driven overload. The week strip and bars are drawn by WeeklyPanelContent, the month dialog
 * is built inline and loading waits for a workspace context in state.
 */
@Composable
fun HomeWeeklySection(state: FinanceState, controller: FinanceController) {
    // Remembered once, so today and the current month stay fixed for as long as this composable
    // stays in the composition.
    val today = remember { LocalDate.now(HomeZone) }
    val currentMonth = remember { YearMonth.from(today) }
    // The month is kept as a YearMonth string such as "yyyy-MM" so rememberSaveable can restore
    // it, and YearMonth.parse turns it back on the next line.
    val selectedMonth = rememberSaveable { mutableStateOf(currentMonth.toString()) }
    val month = remember(selectedMonth.value) { YearMonth.parse(selectedMonth.value) }
    // Because this is keyed by the month string, picking another month resets the row to
    // homeWeekIndex. That is today's row for the current month and 0 for any other month.
    val selectedWeek = rememberSaveable(selectedMonth.value) { mutableIntStateOf(homeWeekIndex(month, today)) }
    val showPicker = remember { mutableStateOf(false) }
    // These three holders are keyed by the month string. A new month starts with no data, loading
    // true and no error, so the previous month's bars never show under the new label.
    val data = remember(selectedMonth.value) { mutableStateOf<JSONObject?>(null) }
    val loading = remember(selectedMonth.value) { mutableStateOf(true) }
    val error = remember(selectedMonth.value) { mutableStateOf<String?>(null) }

    // Reload when the workspace or report scope changes.
    val identity = "${state.context?.optString("workspace_id") ?: ""}|${state.context?.optJSONObject("scope")?.optString("reportScope") ?: ""}"

    // The effect restarts whenever the month or the workspace and scope identity changes. Each run
    // clears the old data before it asks for the new month.
    LaunchedEffect(selectedMonth.value, identity) {
        // Without a context no request is made, and loading keeps its starting value of true.
        if (identity.isBlank() || state.context == null) return@LaunchedEffect
        loading.value = true
        error.value = null
        data.value = null
        // The month is captured here so the reply can be compared with whatever is selected when
        // it arrives.
        val expected = selectedMonth.value
        controller.readWeeklyActivity(expected) { response ->
            // Ignore answers for a month that is no longer selected.
            if (selectedMonth.value == expected) {
                response.onSuccess {
                    data.value = it
                    error.value = null
                }
                response.onFailure { error.value = it.message ?: "No se pudo consultar este mes." }
                // loading is cleared only for a reply that matches the selected month. A late
                // reply for an earlier month leaves everything to the request for the month now on
                // screen.
                loading.value = false
            }
        }
    }

    HomePanel512 {
        // The holders are passed in as objects, so the week arrows, the Retry button and the
        // picker button inside the panel write straight into this composable's state.
        WeeklyPanelContent(month, error, loading, controller, selectedMonth, data, selectedWeek, today, showPicker)
    }

    if (showPicker.value) {
        // Remembered inside the if, so each time the dialog opens, year and month start again from
        // the month on screen.
        val year = remember { mutableStateOf(month.year.toString()) }
        val selected = remember { mutableStateOf(month.monthValue.toString()) }
        val target = remember(year.value, selected.value) {
            // YearMonth.of throws for a month outside 1 to 12, and toInt throws for text that is
            // not a number. runCatching turns either case into null, which disables Apply.
            runCatching { YearMonth.of(year.value.toInt(), selected.value.toInt()) }.getOrNull()
        }
        AlertDialog(
            onDismissRequest = { showPicker.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (target != null) {
                            // Writing the month string changes the keys above, which resets the
                            // week, the data and the error, and starts a new load. Future months
                            // never reach this point because the button is disabled for them.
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
    // Ten year chips, from eight years back up to next year. Every month of next year is after
    // currentMonth, so Apply stays disabled for those choices.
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
            // Twelve months split into four rows of three chips. A chip is selected when its
            // number string equals selected.value.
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

/**
 * Self-contained overload. It holds its own state through delegated properties, loads as soon as
 * the month is set without checking any context, and uses HomeWeeklyMonthPicker for the month
 * dialog.
 */
@Composable
internal fun HomeWeeklySection(controller: FinanceController) {
    var selectedMonth by rememberSaveable { mutableStateOf(YearMonth.now(HomeZone).toString()) }
    // This always starts at row 0, not today's row. The picker callback resets it to 0 only when
    // the picked month differs.
    var selectedWeek by rememberSaveable { mutableIntStateOf(0) }
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val month = YearMonth.parse(selectedMonth)
    val today = remember { LocalDate.now(HomeZone) }
    var showPicker by remember { mutableStateOf(false) }
    // Existing data stays visible until the reply comes back. A reply for a month that is no
    // longer selected is dropped. A failure sets data to null and fills error, while a success
    // sets data and clears error.
    LaunchedEffect(selectedMonth) { loading = true; error = null; val expected = selectedMonth; controller.readWeeklyActivity(expected) { result -> if (selectedMonth == expected) { data = result.getOrNull(); error = result.exceptionOrNull()?.let { it.message ?: "No se pudo consultar este mes." }; loading = false } } }
    HomePanel512 {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Ventas y gastos diarios", style = MaterialTheme.typography.titleMedium, color = So50Ink, fontWeight = FontWeight.Bold)
                Text("Compara cómo se mueve tu negocio", style = MaterialTheme.typography.labelSmall, color = HomeMuted)
            }
            OutlinedButton({ showPicker = true }, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 7.dp)) {
                Icon(Icons.Outlined.CalendarMonth, null, Modifier.size(16.dp))
                Spacer(Modifier.width(5.dp))
                Text(month.month.getDisplayName(TextStyle.SHORT, Locale("es", "SV")).replaceFirstChar { it.titlecase(Locale("es", "SV")) } + " " + month.year, style = MaterialTheme.typography.labelMedium)
                Icon(Icons.Outlined.KeyboardArrowDown, null, Modifier.size(17.dp))
            }
        }
        val weeks = remember(month) { homeMonthWeeks(month) }
        // The saved index can exceed the rows of a shorter month. An index of 5 in a month with
        // rows 0 to 4 is clamped to 4.
        val week = weeks[selectedWeek.coerceIn(0, weeks.lastIndex)]
        // Each row holds at least one in-month date, so first() and last() do not throw. For a row
        // of null, null, 1, 2, 3, 4, 5 the label reads "1 – 5" followed by the short month name.
        val start = week.filterNotNull().first(); val end = week.filterNotNull().last()
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ selectedWeek-- }, enabled = homeCanMove(selectedWeek, -1, month, today), modifier = Modifier.size(36.dp)) { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, null, tint = if (homeCanMove(selectedWeek, -1, month, today)) So50Ink else HomeMuted) }
            Text("${start.dayOfMonth} – ${end.dayOfMonth} ${end.month.getDisplayName(TextStyle.SHORT, Locale("es", "SV"))}", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, color = So50Ink, textAlign = TextAlign.Center)
            IconButton({ selectedWeek++ }, enabled = homeCanMove(selectedWeek, 1, month, today), modifier = Modifier.size(36.dp)) { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = if (homeCanMove(selectedWeek, 1, month, today)) So50Ink else HomeMuted) }
        }
        val days = data?.rows("days").orEmpty()
        // Rows are matched by LocalDate.toString, which gives ISO yyyy-MM-dd. A "date" value in
        // another form never matches. When two rows share a date, associateBy keeps the last one.
        val byDate = remember(data) { days.associateBy { it.optString("date") } }
        val values = week.map { byDate[it?.toString()] }
        // A cell counts as observable only when it is in the month and not after today. Later days
        // draw an empty track and cannot be clicked.
        val observable = week.map { it != null && !it.isAfter(today) }
        // Saturating sum of non-negative sales and expenses, so the chart scale never overflows
        val maxY = values.maxOfOrNull { row ->
            val sales = row?.let { r -> r.optLong("salesCents").takeIf { r.has("salesCents") && !r.isNull("salesCents") } }?.coerceAtLeast(0L) ?: 0L
            val expenses = row?.let { r -> r.optLong("expensesCents").takeIf { r.has("expensesCents") && !r.isNull("expensesCents") } }?.coerceAtLeast(0L) ?: 0L
            // For example, sales of Long.MAX_VALUE - 5 and expenses of 10 give Long.MAX_VALUE
            // instead of wrapping around to a negative number.
            if (Long.MAX_VALUE - sales < expenses) Long.MAX_VALUE else sales + expenses
        }?.coerceAtLeast(1L) ?: 1L
        // The open detail is reset when the month or week changes, and so is the swipe distance on
        // the next line when the week changes.
        var detail by remember(selectedMonth, selectedWeek) { mutableStateOf<LocalDate?>(null) }
        var drag by remember(selectedWeek) { mutableFloatStateOf(0f) }
        if (loading) { LinearProgressIndicator(Modifier.fillMaxWidth(), color = HomeSales); Text("Consultando las ventas y gastos del mes…", style = MaterialTheme.typography.bodySmall, color = HomeMuted) }
        else if (error != null) { Text(error ?: "", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error); TextButton({ loading = true; error = null; controller.readWeeklyActivity(selectedMonth) { result -> data = result.getOrNull(); error = result.exceptionOrNull()?.let { it.message ?: "No se pudo consultar este mes." }; loading = false } }) { Text("Reintentar") } }
        else {
            // A swipe moves only once the drag ends past 48 px. Dragging left (negative) goes to
            // the next week and dragging right goes back, using the same homeCanMove check as
            // the arrow buttons. The keys restart the detector so its lambdas see the current week
            // and month.
            Row(Modifier.fillMaxWidth().pointerInput(selectedWeek, selectedMonth) { detectHorizontalDragGestures(onDragEnd = { if (drag <= -48f && homeCanMove(selectedWeek, 1, month, today)) selectedWeek++ else if (drag >= 48f && homeCanMove(selectedWeek, -1, month, today)) selectedWeek--; drag = 0f }, onDragCancel = { drag = 0f }) { _, amount -> drag += amount } }, horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Bottom) {
                // The labels run Monday first, matching the order of the rows from homeMonthWeeks.
                val labels = listOf("Lun", "Mar", "Mié", "Jue", "Vie", "Sáb", "Dom")
                week.forEachIndexed { index, date ->
                    val label = labels[index]; val row = values[index]; val has = observable[index] && row != null
                    // row!! cannot fail because has already requires a non-null row. org.json's
                    // isNull is also true for a missing key, so an absent amount becomes null.
                    val sales = if (has && !row!!.isNull("salesCents")) row.optLong("salesCents") else null
                    val expenses = if (has && !row!!.isNull("expensesCents")) row.optLong("expensesCents") else null
                    // Only days with a positive sale or expense open the detail. Days with only
                    // zero or negative values stay inert.
                    val clickable = has && ((sales ?: 0L) > 0L || (expenses ?: 0L) > 0L)
                    Column(Modifier.weight(1f).clickable(enabled = clickable) { detail = date }, horizontalAlignment = Alignment.CenterHorizontally) {
                        // Padding cells get a spacer of the same size as the bar, so every column
                        // keeps the same width and baseline.
                        if (homeShowTrack(date, today, sales, expenses)) HomeStackedBar(sales, expenses, maxY) else Spacer(Modifier.width(26.dp).height(135.dp))
                        Spacer(Modifier.height(9.dp)); Text(label, style = MaterialTheme.typography.labelSmall, color = HomeMuted, maxLines = 1)
                        Text(date?.dayOfMonth?.toString() ?: " ", style = MaterialTheme.typography.labelSmall, color = if (date == today) HomeSales else HomeMuted, fontWeight = if (date == today) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
            // detail is a delegated var, so Kotlin cannot smart-cast it and the title needs !!.
            // The difference is shown only when both keys hold values. For example, sales of 5000
            // and expenses of 2000 show money(3000), and otherwise the dash is shown.
            if (detail != null) { val row = byDate[detail.toString()]; val sales = row?.optLong("salesCents") ?: 0L; val expenses = row?.optLong("expensesCents") ?: 0L; Dialog(onDismissRequest = { detail = null }) { Surface(Modifier.fillMaxWidth().widthIn(max = 345.dp), RoundedCornerShape(17.dp), Color.White, shadowElevation = 8.dp) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(13.dp)) { Row(verticalAlignment = Alignment.CenterVertically) { Text(detail!!.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale("es", "SV"))), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, color = So50Ink, fontWeight = FontWeight.SemiBold); IconButton({ detail = null }, Modifier.size(32.dp)) { Icon(Icons.Outlined.Close, null) } }; HorizontalDivider(color = So50Line); Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { Column(Modifier.weight(1f)) { Text("Ventas", style = MaterialTheme.typography.labelSmall, color = HomeMuted); Text(homeMoney(row, "salesCents"), style = MaterialTheme.typography.bodyMedium, color = HomeSales, fontWeight = FontWeight.Bold) }; Column(Modifier.weight(1f)) { Text("Gastos", style = MaterialTheme.typography.labelSmall, color = HomeMuted); Text(homeMoney(row, "expensesCents"), style = MaterialTheme.typography.bodyMedium, color = HomeExpenses, fontWeight = FontWeight.Bold) }; Column(Modifier.weight(1f)) { Text("Diferencia", style = MaterialTheme.typography.labelSmall, color = HomeMuted); Text(if (row == null || row.isNull("salesCents") || row.isNull("expensesCents")) "—" else money(sales - expenses), style = MaterialTheme.typography.bodyMedium, color = So50Ink, fontWeight = FontWeight.Bold) } } } } } }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) { HomeLegend("Ventas", HomeSales); Spacer(Modifier.width(24.dp)); HomeLegend("Gastos", HomeExpenses) }
    }
    // Closing the dialog hands back the same month, which changes nothing. Apply with another
    // month stores it and moves back to row 0.
    if (showPicker) HomeWeeklyMonthPicker(month, today, { showPicker = false; if (it != month) { selectedMonth = it.toString(); selectedWeek = 0 } }, { MaterialTheme.colorScheme.primary })
}

// The panel of HomeWeeklySection(state, controller): header with the month button, the week strip with its
// arrows and swipe, the bars of the week (a day with activity opens its detail), and the legend.
@Composable
private fun WeeklyPanelContent(
    month: YearMonth,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
    controller: FinanceController,
    selectedMonth: MutableState<String>,
    data: MutableState<JSONObject?>,
    selectedWeek: MutableIntState,
    today: LocalDate,
    showPicker: MutableState<Boolean>,
) {
    // One locale for the month names on the button and in the week label.
    val es = Locale("es", "SV")
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Ventas y gastos diarios", style = MaterialTheme.typography.titleMedium, color = So50Ink, fontWeight = FontWeight.Bold)
            Text("Compara cómo se mueve tu negocio", style = MaterialTheme.typography.labelSmall, color = HomeMuted)
        }
        OutlinedButton({ showPicker.value = true }, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 7.dp)) {
            Icon(Icons.Outlined.CalendarMonth, null, Modifier.size(16.dp))
            Spacer(Modifier.width(5.dp))
            Text(month.month.getDisplayName(TextStyle.SHORT, es).replaceFirstChar { it.titlecase(es) } + " " + month.year, style = MaterialTheme.typography.labelMedium)
        }
    }
    val weeks = remember(month) { homeMonthWeeks(month) }
    // The same clamp as in the other overload keeps a restored index inside this month's rows.
    val week = weeks[selectedWeek.intValue.coerceIn(0, weeks.lastIndex)]
    val start = week.filterNotNull().first(); val end = week.filterNotNull().last()
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The arrows change the shared MutableIntState that HomeWeeklySection saves, so the
        // selected row survives recreation.
        IconButton({ selectedWeek.intValue-- }, enabled = homeCanMove(selectedWeek.intValue, -1, month, today), modifier = Modifier.size(36.dp)) { PreviousWeekIcon(month, today, selectedWeek) }
        Text("${start.dayOfMonth} – ${end.dayOfMonth} ${end.month.getDisplayName(TextStyle.SHORT, es)}", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, color = So50Ink, textAlign = TextAlign.Center)
        IconButton({ selectedWeek.intValue++ }, enabled = homeCanMove(selectedWeek.intValue, 1, month, today), modifier = Modifier.size(36.dp)) { NextWeekIcon(month, today, selectedWeek) }
    }
    // The lookup is rebuilt only when a new JSON object is stored in data.
    val byDate = remember(data.value) { data.value?.rows("days").orEmpty().associateBy { it.optString("date") } }
    // Like drag below, this resets when its keys change. A new month or week closes the detail,
    // and a new week clears any partial swipe.
    val detail = remember(selectedMonth.value, selectedWeek.intValue) { mutableStateOf<LocalDate?>(null) }
    val drag = remember(selectedWeek.intValue) { mutableFloatStateOf(0f) }
    if (loading.value) {
        LinearProgressIndicator(Modifier.fillMaxWidth(), color = HomeSales)
        Text("Consultando las ventas y gastos del mes…", style = MaterialTheme.typography.bodySmall, color = HomeMuted)
    } else if (error.value != null) {
        Text(error.value.orEmpty(), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
        // The retry goes through loadWeeklyActivity, which shows loading and clears the error
        // before asking again for the same month.
        TextButton({ loadWeeklyActivity(controller, error, loading, selectedMonth, data) }) { Text("Reintentar") }
    } else {
        // Only days up to today show values; the scale is the week's largest day.
        val values = week.map { day -> byDate[day?.toString()]?.takeIf { day != null && !day.isAfter(today) } }
        // Returns null for a missing row, a missing key or a JSON null, so the bar and the click
        // check treat all three the same way.
        fun cents(row: JSONObject?, key: String): Long? = row?.takeIf { it.has(key) && !it.isNull(key) }?.optLong(key)
        // The scale is the largest clamped sales plus expenses among visible days, with a minimum
        // of 1. For days of 3000+1000 and 500+0 the scale is 4000, and the second bar reaches an
        // eighth of the track.
        val maxY = values.maxOfOrNull { (cents(it, "salesCents") ?: 0L).coerceAtLeast(0L) + (cents(it, "expensesCents") ?: 0L).coerceAtLeast(0L) }?.coerceAtLeast(1L) ?: 1L
        // HomeWeeklyDragHandler, built from month, today, drag and selectedWeek, supplies the
        // gesture block. The row and month keys restart it so it works with the current week and
        // month.
        Row(Modifier.fillMaxWidth().pointerInput(selectedWeek.intValue, selectedMonth.value, HomeWeeklyDragHandler(month, today, drag, selectedWeek)), horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Bottom) {
            listOf("Lun", "Mar", "Mié", "Jue", "Vie", "Sáb", "Dom").forEachIndexed { index, label ->
                val date = week[index]
                val sales = cents(values[index], "salesCents"); val expenses = cents(values[index], "expensesCents")
                // values already drops days after today, so those columns can never be clicked
                // even when the data holds amounts for them.
                Column(Modifier.weight(1f).clickable(enabled = (sales ?: 0L) > 0L || (expenses ?: 0L) > 0L) { detail.value = date }, horizontalAlignment = Alignment.CenterHorizontally) {
                    if (homeShowTrack(date, today, sales, expenses)) HomeStackedBar(sales, expenses, maxY) else Spacer(Modifier.width(26.dp).height(135.dp))
                    Spacer(Modifier.height(9.dp)); Text(label, style = MaterialTheme.typography.labelSmall, color = HomeMuted, maxLines = 1)
                    Text(date?.dayOfMonth?.toString() ?: " ", style = MaterialTheme.typography.labelSmall, color = if (date == today) HomeSales else HomeMuted, fontWeight = if (date == today) FontWeight.Bold else FontWeight.Normal)
                }
            }
        }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) { HomeLegend("Ventas", HomeSales); Spacer(Modifier.width(24.dp)); HomeLegend("Gastos", HomeExpenses) }
    // This dialog shows only sales and expenses through homeMoney, with the dash for missing
    // values, and has a single Close button.
    detail.value?.let { day ->
        val row = byDate[day.toString()]
        AlertDialog(
            onDismissRequest = { detail.value = null },
            confirmButton = { TextButton({ detail.value = null }) { Text("Cerrar") } },
            title = { Text(day.format(DateTimeFormatter.ofPattern("EEE d MMM", es))) },
            text = { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { InfoRow("Ventas", homeMoney(row, "salesCents")); InfoRow("Gastos", homeMoney(row, "expensesCents")) } },
        )
    }
}

// The month picker of HomeWeeklySection(controller): Aplicar hands on the chosen month (never a future one);
// closing hands back the month on screen.
@Composable
internal fun HomeWeeklyMonthPicker(month: YearMonth, today: LocalDate, onSelect: (YearMonth) -> Unit, accent: @Composable () -> Color) {
    // Seeded from month once while the dialog is in the composition, so reopening it starts again
    // from the month on screen.
    val year = remember { mutableStateOf(month.year.toString()) }
    val selected = remember { mutableStateOf(month.monthValue.toString()) }
    // Same parsing as in the other dialog: text that cannot be parsed, or a month outside 1 to 12,
    // leaves target null and Apply disabled.
    val target = remember(year.value, selected.value) { runCatching { YearMonth.of(year.value.toInt(), selected.value.toInt()) }.getOrNull() }
    AlertDialog(
        onDismissRequest = { onSelect(month) },
        confirmButton = { TextButton({ target?.let(onSelect) }, enabled = target != null && !target.isAfter(YearMonth.from(today))) { Text("Aplicar", color = accent()) } },
        dismissButton = { TextButton({ onSelect(month) }) { Text("Cancelar") } },
        title = { Text("Cambiar mes") },
        text = { HomeWeeklyPickers(today, year, selected) },
    )
}
