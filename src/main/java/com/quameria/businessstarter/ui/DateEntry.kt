/*
 * display turns ISO into dd/MM/uuuu, fromCanonical strips that to digits, and canonical rebuilds
 * ISO through displayDigits; input that fails to parse comes back unchanged.
 */
package com.quameria.businessstarter.ui

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

/** Converts between ISO dates and the eight-digit dd/MM/uuuu form typed by the user. */
object DateEntry {
    /**
     * STRICT with uuuu rejects impossible days, such as the 31st of a 30-day month.
     */
    private val ui = DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT)
    fun display(value: String) = runCatching { LocalDate.parse(value).format(ui) }.getOrDefault(value)
    fun fromCanonical(value: String) = display(value).filter(Char::isDigit).take(8)
    fun canonical(digits: String) = if (digits.length != 8) digits else runCatching { LocalDate.parse(displayDigits(digits), ui).toString() }.getOrDefault(digits)
    fun displayDigits(digits: String) = buildString {
        digits.take(8).forEachIndexed { i, ch -> if (i == 2 || i == 4) append('/'); append(ch) }
    }
    /**
     * A successful parse returns hyphenated ISO text, while a failed one returns the digits
     * unchanged.
     */
    fun valid(digits: String) = digits.length == 8 && canonical(digits).contains('-')
}
