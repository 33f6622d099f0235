/*
 * Moves money input between cleaned text, a canonical two-decimal string and comma-grouped display
 * text, reading digit-only raw text as cents.
 */
package com.quameria.businessstarter.ui

import java.math.BigDecimal
import java.math.RoundingMode

object MoneyEntry {
    fun clean(value: String): String? {
        val normalized = value.trim().replace("$", "").replace(",", "").replace(" ", "")
        if (normalized.isEmpty()) return ""
        // Allows up to 13 whole digits and two decimals; null marks invalid input, while blank
        // input gives empty.
        if (!normalized.matches(Regex("[0-9]{0,13}(?:\\.[0-9]{0,2})?")) || normalized == ".") return null
        return normalized
    }

    fun canonical(raw: String): String = runCatching {
        // Digits alone are cents, so "1234" gives "12.34"; a third decimal makes UNNECESSARY
        // throw, yielding empty.
        if (raw.isEmpty()) "" else if (raw.contains('.')) BigDecimal(raw).setScale(2, RoundingMode.UNNECESSARY).toPlainString()
        else BigDecimal(raw).movePointLeft(2).setScale(2, RoundingMode.UNNECESSARY).toPlainString()
    }.getOrDefault("")

    fun fromCanonical(value: String): String = runCatching {
        // Reverses the cents reading: "12.34" becomes "1234" after HALF_UP rounding to cents.
        BigDecimal(value).setScale(2, RoundingMode.HALF_UP).movePointRight(2).toBigIntegerExact().toString()
    }.getOrDefault("")

    fun same(a: String, b: String): Boolean = if (a.isBlank() || b.isBlank()) {
        a == b
    } else runCatching {
        // Compares numerically, so "1.5" equals "1.50"; unparsable text counts as different.
        BigDecimal(a).compareTo(BigDecimal(b)) == 0
    }.getOrDefault(false)

    fun display(raw: String): String {
        if (raw.isEmpty()) return ""
        if (raw.contains('.')) {
            val whole = raw.substringBefore('.').ifEmpty { "0" }
            return "${whole.reversed().chunked(3).joinToString(",").reversed()}.${raw.substringAfter('.')}"
        }
        // Padding to three digits makes "5" display as "0.05"; "123456" becomes "1,234.56".
        val padded = raw.padStart(3, '0')
        return "${padded.dropLast(2).trimStart('0').ifEmpty { "0" }.reversed().chunked(3).joinToString(",").reversed()}.${padded.takeLast(2)}"
    }
}
