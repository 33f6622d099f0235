/*
 * Bundles a navigation destination with its label and vector icon.
 */
package com.quameria.businessstarter.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class NavItem(
    val destination: AppDestination,
    val label: String,
    val icon: ImageVector
)
