/*
 * Builds a read-only dashboard summary for the organization over the half-open range from
 * fromMillis up to but not including toExclusiveMillis, on the IO dispatcher. Sales, cost, expense
 * and cash-movement totals are filtered by that range. Receivable and payable balances, the
 * low-stock count and the in-progress sales count are not. A per-day sales series is then built by
 * stepping a Calendar forward from the range start.
 */
package com.quameria.businessstarter.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SqliteBusinessRepository.loadDashboard(fromMillis: Long, toExclusiveMillis: Long): DashboardReport = withContext(Dispatchers.IO) {
    require(toExclusiveMillis > fromMillis) { "El rango de fechas no es válido." }
    val db = helper.readableDatabase
    // With no organization row, a report carrying only the requested range is returned instead of
    // an error.
    val org = readOrganization(db) ?: return@withContext DashboardReport(fromMillis, toExclusiveMillis)
    // The millisecond bounds are bound as strings, and this one array serves the four range
    // queries, whose placeholders are organization, start and end in that order.
    val range = arrayOf(org.id, fromMillis.toString(), toExclusiveMillis.toString())
    val sales = longQuery(db, "SELECT COALESCE(SUM(total_cents),0) FROM sales WHERE organization_id=? AND finalized=1 AND finalized_at>=? AND finalized_at<?", range)
    val cogs = longQuery(db, "SELECT COALESCE(SUM(cost_cents),0) FROM sales WHERE organization_id=? AND finalized=1 AND finalized_at>=? AND finalized_at<?", range)
    val expenses = longQuery(db, "SELECT COALESCE(SUM(amount_cents),0) FROM expenses WHERE organization_id=? AND created_at>=? AND created_at<?", range)
    val outflows = longQuery(db, "SELECT COALESCE(SUM(amount_cents),0) FROM cash_movements WHERE organization_id=? AND created_at>=? AND created_at<?", range)
    val receivables = longQuery(db, "SELECT COALESCE(SUM(outstanding_cents),0) FROM receivables WHERE organization_id=?", arrayOf(org.id))
    val payables = longQuery(db, "SELECT COALESCE(SUM(outstanding_cents),0) FROM payables WHERE organization_id=?", arrayOf(org.id))
    val low = intQuery(db, "SELECT COUNT(*) FROM items WHERE organization_id=? AND track_stock=1 AND active=1 AND stock_micro<=3000", arrayOf(org.id))
    val active = intQuery(db, "SELECT COUNT(*) FROM sales WHERE organization_id=? AND status IN ('PENDING','PREPARING','READY')", arrayOf(org.id))
    val dayFormat = SimpleDateFormat("EEE", Locale("es", "SV"))
    val chart = mutableListOf<DailySalesPoint>()
    // One point per day in the range, at most 62 points.
    val cursor = Calendar.getInstance().apply { timeInMillis = fromMillis }
    while (cursor.timeInMillis < toExclusiveMillis && chart.size < 62) {
        val start = cursor.timeInMillis
        cursor.add(Calendar.DAY_OF_YEAR, 1)
        // The last bucket is clipped to the range end, so 36 hours starting at midnight gives a
        // full day and then a 12-hour point; Calendar day steps follow local clock time, so a
        // bucket can differ from 24 hours.
        val end = minOf(cursor.timeInMillis, toExclusiveMillis)
        val total = longQuery(db, "SELECT COALESCE(SUM(total_cents),0) FROM sales WHERE organization_id=? AND finalized=1 AND finalized_at>=? AND finalized_at<?", arrayOf(org.id, start.toString(), end.toString()))
        // The label is the Spanish (El Salvador) short weekday name cut to three characters and
        // upper-cased, and each point is keyed by its bucket start.
        chart.add(DailySalesPoint(start, dayFormat.format(Date(start)).take(3).uppercase(Locale("es", "SV")), total))
    }
    DashboardReport(fromMillis, toExclusiveMillis, sales, cogs, expenses, outflows, receivables, payables, low, active, chart)
}
