/*
 * A categorized notice with title, detail and the destination it links to.
 */
package com.quameria.businessstarter.ui

data class OperationNotice(
    val category: String,
    val title: String,
    val detail: String,
    val destination: AppDestination
)
