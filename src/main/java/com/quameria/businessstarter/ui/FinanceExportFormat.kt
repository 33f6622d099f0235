/*
 * Holds one finance export choice: its code, title and detail text.
 */
package com.quameria.businessstarter.ui

data class FinanceExportFormat(
    val code: String,
    val title: String,
    val detail: String,
)
