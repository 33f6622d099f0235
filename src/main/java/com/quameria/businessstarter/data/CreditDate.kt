/*
 * Validates and converts calendar dates stored as yyyy-MM-dd text to and from dd/mm/aaaa display
 * text, date-picker milliseconds and day offsets. Most functions pass their input or result
 * through calendar. It rejects text that does not match the pattern, years outside 1900..9999 and
 * impossible days such as 31 April. Errors are raised with require, so callers get
 * IllegalArgumentException carrying a Spanish message.
 */
package com.quameria.businessstarter.data

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone

object CreditDate {
    /**
     * Using UTC keeps picker milliseconds at exact midnight with no daylight-saving shift.
     */
    private val utc = TimeZone.getTimeZone("UTC")

    private fun calendar(iso: String): GregorianCalendar {
        require(iso.matches(Regex("""\d{4}-\d{2}-\d{2}"""))) { "Fecha inválida. Usa dd/mm/aaaa." }
        val parts = iso.split('-').map { it.toInt() }
        require(parts[0] in 1900..9999) { "El año debe estar entre 1900 y 9999." }
        return GregorianCalendar(utc, Locale.ROOT).apply {
            clear()
            isLenient = false
            set(parts[0], parts[1] - 1, parts[2], 0, 0, 0)
            // Reading the time makes the non-lenient calendar reject impossible dates.
            timeInMillis.also {}
        }
    }

    private fun iso(c: Calendar): String = "%04d-%02d-%02d".format(
        Locale.ROOT,
        c.get(Calendar.YEAR),
        c.get(Calendar.MONTH) + 1,
        c.get(Calendar.DAY_OF_MONTH)
    )

    /**
     * Unlike the other functions, today uses the El Salvador zone and is not re-validated.
     */
    fun today(): String =
        iso(Calendar.getInstance(TimeZone.getTimeZone("America/El_Salvador")))

    fun fromDisplay(text: String): String {
        require(text.matches(Regex("""\d{2}/\d{2}/\d{4}"""))) {
            "Escribe la fecha del documento como dd/mm/aaaa."
        }
        val p = text.split('/')
        // Example: "05/03/2024" becomes "2024-03-05", which calendar then checks.
        return "${p[2]}-${p[1]}-${p[0]}".also(::calendar)
    }

    fun display(date: String): String {
        calendar(date)
        return "${date.substring(8, 10)}/${date.substring(5, 7)}/${date.substring(0, 4)}"
    }

    fun pickerMillis(date: String): Long = calendar(date).timeInMillis

    /**
     * Reads the milliseconds in UTC, so a picker value at UTC midnight maps back to the same day.
     */
    fun fromPicker(value: Long): String {
        val c = GregorianCalendar(utc, Locale.ROOT).apply { timeInMillis = value }
        return iso(c).also(::calendar)
    }

    /**
     * Example: 2024-01-30 plus 30 days gives 2024-02-29, because the calendar handles month
     * lengths and leap years.
     */
    fun addDays(date: String, days: Int): String {
        require(days in 1..3650) { "El plazo debe ser un número entero de 1 a 3650 días." }
        val c = calendar(date).apply { add(Calendar.DAY_OF_MONTH, days) }
        return iso(c).also(::calendar)
    }

    /**
     * The regex allows at most four digits, so toInt cannot overflow. "0" or "0000" still fails
     * the range check.
     */
    fun days(text: String): Int {
        require(text.matches(Regex("""[0-9]{1,4}"""))) {
            "Indica los días de crédito con un número entero."
        }
        return text.toInt().also {
            require(it in 1..3650) { "El plazo debe estar entre 1 y 3650 días." }
        }
    }
}
