package com.quameria.businessstarter.ui

import java.math.BigDecimal
import java.time.LocalDate
import java.time.format.DateTimeFormatter

// Parsing and display helpers of the finance forms.

// financeAmount lives in WorkspaceFormat.kt (shared kit).

/** A percentage with at most two decimals, 0 to 100, as basis points: "2.5" gives 250. */
fun financeFeeBasisPoints(text: String): Int? = runCatching {
    BigDecimal(text.trim().removeSuffix("%")).movePointRight(2).intValueExact()
}.getOrNull()?.takeIf { it in 0..10_000 }

/** An ISO date (yyyy-MM-dd) as a day; anything else gives null. */
fun financeGoalStart(text: String): LocalDate? = runCatching { LocalDate.parse(text.trim()) }.getOrNull()

/** An ISO date as DD/MM/AAAA; a blank or unreadable one shows "Sin fecha". */
fun shortDate(iso: String): String =
    financeGoalStart(iso.take(10))?.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) ?: "Sin fecha"
