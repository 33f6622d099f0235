package com.quameria.businessstarter.ui

import java.math.RoundingMode
import java.text.NumberFormat
import java.util.Locale
import kotlin.text.Regex
import kotlin.text.toBigDecimalOrNull

/**
 * Every date shown through this file, including each match rewritten by displayDateText, goes
 * through DateEntry.display, so both paths render dates identically.
 */
internal fun displayDate(value: String): String = DateEntry.display(value)

// Formats as US dollars; an em dash when the value is not a number.
internal fun decimalMoney(value: String): String =
    value.toBigDecimalOrNull()?.setScale(2, RoundingMode.HALF_UP)
        ?.let { NumberFormat.getCurrencyInstance(Locale.US).format(it) }
        ?: "\u2014"

// Rewrites every standalone yyyy-MM-dd date found in the text into its display form.
internal fun displayDateText(value: String): String =
    Regex("(?<![0-9])\\d{4}-\\d{2}-\\d{2}(?![0-9])")
        .replace(value) { displayDate(it.value) }
