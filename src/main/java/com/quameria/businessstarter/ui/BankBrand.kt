/*
 * Bundles a bank's display name, integer logo, dark flag, kind and alias names.
 */
package com.quameria.businessstarter.ui

internal data class BankBrand(
    val name: String,
    val logo: Int,
    val dark: Boolean,
    val kind: String,
    val aliases: List<String>
)
