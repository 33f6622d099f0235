package com.quameria.businessstarter.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.quameria.businessstarter.finance.FinanceController
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import org.json.JSONObject

private val HomeSales512 = Color(0xFF800020)
private val HomeExpenses512 = Color(0xFF26303B)
private val HomeMuted512 = Color(0xFF747C87)

@Composable
internal fun HomeWeeklySection512(controller: FinanceController) {
    // The month is kept as its yyyy-MM string so rememberSaveable can store it. It is parsed back
    // just below.
    var selectedMonth by rememberSaveable { mutableStateOf(YearMonth.now().toString()) }
    var selectedWeek by rememberSaveable { mutableIntStateOf(0) }
    var data by remember { mutableStateOf<JSONObject?>(null) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val month = YearMonth.parse(selectedMonth)
    val today = remember { LocalDate.now() }
    var showPicker by remember { mutableStateOf(false) }
    // This reruns whenever the month changes. loading is set before the request and cleared only
    // by the callback.
    LaunchedEffect(selectedMonth) { loading = true; error = null; controller.readWeeklyActivity(selectedMonth) { result -> data = result.getOrNull(); error = result.exceptionOrNull()?.let { it.message ?: "No se pudo consultar este mes." }; loading = false } }
    HomePanel512 {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Ventas y gastos diarios", style = MaterialTheme.typography.titleMedium, color = So50Ink, fontWeight = FontWeight.Bold)
                Text("Compara cómo se mueve tu negocio", style = MaterialTheme.typography.labelSmall, color = HomeMuted512)
            }
            OutlinedButton({ showPicker = true }, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 7.dp)) {
                Icon(Icons.Outlined.CalendarMonth, null, Modifier.size(16.dp))
                Spacer(Modifier.width(5.dp))
                // The first letter is capitalised because es-SV short month names come back in
                // lower case.
                Text(month.month.getDisplayName(TextStyle.SHORT, Locale("es", "SV")).replaceFirstChar { it.titlecase(Locale("es", "SV")) } + " " + month.year, style = MaterialTheme.typography.labelMedium)
                Icon(Icons.Outlined.KeyboardArrowDown, null, Modifier.size(17.dp))
            }
        }
        val weeks = remember(month) { homeMonthWeeks512(month) }
        // coerceIn keeps a saved week index inside the range of this month's weeks, for example
        // after a process restore.
        val week = weeks[selectedWeek.coerceIn(0, weeks.lastIndex)]
        // Weeks are padded with null slots for days outside the month. Each week must hold at
        // least one real date, or first() throws.
        val start = week.filterNotNull().first(); val end = week.filterNotNull().last()
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton({ selectedWeek-- }, enabled = homeCanMove512(selectedWeek, -1, month, today), modifier = Modifier.size(36.dp)) { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowLeft, null, tint = if (homeCanMove512(selectedWeek, -1, month, today)) So50Ink else HomeMuted512) }
            Text("${start.dayOfMonth} – ${end.dayOfMonth} ${end.month.getDisplayName(TextStyle.SHORT, Locale("es", "SV"))}", Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, color = So50Ink, textAlign = TextAlign.Center)
            IconButton({ selectedWeek++ }, enabled = homeCanMove512(selectedWeek, 1, month, today), modifier = Modifier.size(36.dp)) { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = if (homeCanMove512(selectedWeek, 1, month, today)) So50Ink else HomeMuted512) }
        }
        val days = data?.rows("days").orEmpty()
        val byDate = remember(data) { days.associateBy { it.optString("date") } }
        // LocalDate.toString gives yyyy-MM-dd, which must match the "date" field of each row. Null
        // padding slots look up "null" and find nothing.
        val values = week.map { byDate[it?.toString()] }
        // Padding slots and days after today count as unobserved, so they never show values even
        // if a row exists.
        val observable = week.map { it != null && !it.isAfter(today) }
        // Saturating sum of non-negative sales and expenses, so the chart scale never overflows
        val maxY = values.maxOfOrNull { row ->
            val sales = row?.let { r -> r.optLong("salesCents").takeIf { r.has("salesCents") && !r.isNull("salesCents") } }?.coerceAtLeast(0L) ?: 0L
            val expenses = row?.let { r -> r.optLong("expensesCents").takeIf { r.has("expensesCents") && !r.isNull("expensesCents") } }?.coerceAtLeast(0L) ?: 0L
            if (Long.MAX_VALUE - sales < expenses) Long.MAX_VALUE else sales + expenses
        }?.coerceAtLeast(1L) ?: 1L
        // Keyed on month and week, so changing either drops any open day detail.
        var detail by remember(selectedMonth, selectedWeek) { mutableStateOf<LocalDate?>(null) }
        // The drag total restarts at 0 whenever the week changes.
        var drag by remember(selectedWeek) { mutableFloatStateOf(0f) }
        if (loading) { LinearProgressIndicator(Modifier.fillMaxWidth(), color = HomeSales512); Text("Consultando las ventas y gastos del mes…", style = MaterialTheme.typography.bodySmall, color = HomeMuted512) }
        else if (error != null) { Text(error ?: "", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error); TextButton({ loading = true; error = null; controller.readWeeklyActivity(selectedMonth) { result -> data = result.getOrNull(); error = result.exceptionOrNull()?.let { it.message ?: "No se pudo consultar este mes." }; loading = false } }) { Text("Reintentar") } }
        else {
            // A swipe moves only once the drag ends past 48 px. Dragging left (negative) goes to
            // the next week and dragging right goes back, using the same homeCanMove512 check as
            // the arrow buttons. The keys restart the detector so its lambdas see the current week
            // and month.
            Row(Modifier.fillMaxWidth().pointerInput(selectedWeek, selectedMonth) { detectHorizontalDragGestures(onDragEnd = { if (drag <= -48f && homeCanMove512(selectedWeek, 1, month, today)) selectedWeek++ else if (drag >= 48f && homeCanMove512(selectedWeek, -1, month, today)) selectedWeek--; drag = 0f }, onDragCancel = { drag = 0f }) { _, amount -> drag += amount } }, horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Bottom) {
                // The labels run from Monday, so each week is indexed as seven slots starting on
                // Monday.
                val labels = listOf("Lun", "Mar", "Mié", "Jue", "Vie", "Sáb", "Dom")
                week.forEachIndexed { index, date ->
                    val label = labels[index]; val row = values[index]; val has = observable[index] && row != null
                    // isNull is also true for a missing key, so null here means no recorded value,
                    // as distinct from a recorded zero. The !! holds because has requires row !=
                    // null.
                    val sales = if (has && !row!!.isNull("salesCents")) row.optLong("salesCents") else null
                    val expenses = if (has && !row!!.isNull("expensesCents")) row.optLong("expensesCents") else null
                    // Only observed days with a positive sale or expense open the detail dialog.
                    val clickable = has && ((sales ?: 0L) > 0L || (expenses ?: 0L) > 0L)
                    Column(Modifier.weight(1f).clickable(enabled = clickable) { detail = date }, horizontalAlignment = Alignment.CenterHorizontally) {
                        // When no bar is drawn, a fixed-size spacer reserves the bar's space
                        // instead.
                        if (homeShowTrack512(date, today, sales, expenses)) HomeStackedBar512(sales, expenses, maxY) else Spacer(Modifier.width(26.dp).height(135.dp))
                        Spacer(Modifier.height(9.dp)); Text(label, style = MaterialTheme.typography.labelSmall, color = HomeMuted512, maxLines = 1)
                        // Today's date is drawn bold in the sales colour.
                        Text(date?.dayOfMonth?.toString() ?: " ", style = MaterialTheme.typography.labelSmall, color = if (date == today) HomeSales512 else HomeMuted512, fontWeight = if (date == today) FontWeight.Bold else FontWeight.Normal)
                    }
                }
            }
            // Here sales and expenses fall back to 0 through optLong. The difference is shown only
            // when both fields are present, and otherwise it shows a dash.
            if (detail != null) { val row = byDate[detail.toString()]; val sales = row?.optLong("salesCents") ?: 0L; val expenses = row?.optLong("expensesCents") ?: 0L; Dialog(onDismissRequest = { detail = null }) { Surface(Modifier.fillMaxWidth().widthIn(max = 345.dp), RoundedCornerShape(17.dp), Color.White, shadowElevation = 8.dp) { Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(13.dp)) { Row(verticalAlignment = Alignment.CenterVertically) { Text(detail!!.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale("es", "SV"))), Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, color = So50Ink, fontWeight = FontWeight.SemiBold); IconButton({ detail = null }, Modifier.size(32.dp)) { Icon(Icons.Outlined.Close, null) } }; HorizontalDivider(color = So50Line); Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) { Column(Modifier.weight(1f)) { Text("Ventas", style = MaterialTheme.typography.labelSmall, color = HomeMuted512); Text(homeMoney512(row, "salesCents"), style = MaterialTheme.typography.bodyMedium, color = HomeSales512, fontWeight = FontWeight.Bold) }; Column(Modifier.weight(1f)) { Text("Gastos", style = MaterialTheme.typography.labelSmall, color = HomeMuted512); Text(homeMoney512(row, "expensesCents"), style = MaterialTheme.typography.bodyMedium, color = HomeExpenses512, fontWeight = FontWeight.Bold) }; Column(Modifier.weight(1f)) { Text("Diferencia", style = MaterialTheme.typography.labelSmall, color = HomeMuted512); Text(if (row == null || row.isNull("salesCents") || row.isNull("expensesCents")) "—" else money(sales - expenses), style = MaterialTheme.typography.bodyMedium, color = So50Ink, fontWeight = FontWeight.Bold) } } } } } }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) { HomeLegend512("Ventas", HomeSales512); Spacer(Modifier.width(24.dp)); HomeLegend512("Gastos", HomeExpenses512) }
    }
    // Picking the month already shown keeps the current week. Any other month starts again at week
    // 0.
    if (showPicker) HomeWeeklyMonthPicker512(month, today, { showPicker = false; if (it != month) { selectedMonth = it.toString(); selectedWeek = 0 } }, { MaterialTheme.colorScheme.primary })
}
