package com.quameria.businessstarter.ui

import androidx.compose.ui.graphics.Color
import org.json.JSONObject
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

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
