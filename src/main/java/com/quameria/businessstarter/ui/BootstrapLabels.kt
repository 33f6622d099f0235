/*
 * Holds a title, a detail and a sub text as one immutable value.
 */
package com.quameria.businessstarter.ui

data class BootstrapLabels(
    val title: String,
    val detail: String,
    val sub: String
)
