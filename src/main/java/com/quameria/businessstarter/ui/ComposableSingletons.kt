/*
 * Three stateless composables with no parameters show fixed Spanish text for a fixed-asset form: a
 * header with icon, title and subtitle, a date format hint, and an invalid-date message.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun FixedAssetHeader() {
    Row(
        modifier = Modifier.fillMaxWidth().padding(15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        SoftlyIcon(SoftlyAsset.PROPERTY5132, null, Modifier.size(55.dp))
        // weight(1f) gives the text column the width left after the 55 dp icon and 12 dp spacing,
        // so the subtitle wraps rather than overflowing the row.
        Column(modifier = Modifier.weight(1f)) {
            Text("Nuevo activo fijo",
                 style = MaterialTheme.typography.titleLarge,
                 fontWeight = FontWeight.Bold,
                 color = So50Ink)
            Text("Identifica el equipo, registra su compra y define su vida útil.",
                 style = MaterialTheme.typography.bodySmall,
                 color = So50Muted)
        }
    }
}

@Composable
fun DateFormatHint() {
    // maxLines = 1 keeps the hint on a single line.
    Text("DD/MM/AAAA", maxLines = 1)
}

@Composable
fun InvalidDateError() {
    // The error color comes from the current theme's color scheme.
    Text("Fecha inválida", color = MaterialTheme.colorScheme.error)
}
