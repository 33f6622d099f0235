/*
 * Renders the cost-method dropdown and expiry switch for an inventory item form. The caller owns
 * both values and gets changes through onMethod and onExpiry, so this composable keeps no state of
 * its own.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Maps stored method codes to Spanish display labels; any code other than FIFO or SPECIFIC,
 * unknown ones included, shows as the weighted-average label.
 */
fun costMethodLabel(value: String): String = when (value) {
    "FIFO" -> "PEPS"
    "SPECIFIC" -> "Series (costo específico)"
    else -> "Promedio ponderado"
}

@Composable
fun InventoryIdentityFields(
    method: String,
    expires: Boolean,
    premium: Boolean,
    onMethod: (String) -> Unit,
    onExpiry: (Boolean) -> Unit,
) {
    // Without premium, AVERAGE is the only option offered.
    val methods = if (premium) listOf("AVERAGE", "FIFO", "SPECIFIC") else listOf("AVERAGE")
    SimpleDropdown(
        label = "Método de costeo",
        value = method,
        options = methods,
        labelOf = ::costMethodLabel,
        onSelected = onMethod,
    )
    if (!premium) Text("PEPS y series disponibles con Impulsa", style = MaterialTheme.typography.labelSmall)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Tiene fecha de vencimiento", Modifier.weight(1f))
        Switch(checked = expires, onCheckedChange = onExpiry)
    }
}
