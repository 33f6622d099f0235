/*
 * An immutable help item that groups a title and body text under a section name.
 */
package com.quameria.businessstarter.ui

data class HelpEntry(
    val section: String,
    val title: String,
    val body: String
)
