/*
 * Immutable proposed order: optional customer name and notes, plus lines each pairing a string
 * with a double.
 */
package com.quameria.businessstarter.integrations

data class ExternalOrderDraft(
    val customerName: String?,
    val lines: List<Pair<String, Double>>,
    val notes: String?
)
