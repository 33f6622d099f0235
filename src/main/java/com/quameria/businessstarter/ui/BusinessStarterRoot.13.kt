package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.WorkspacePremium
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun AccountDropdownAction(
    asset: SoftlyAsset,
    title: String,
    detail: String,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    // The title and the leading icon share this tint; the trailing chevron keeps its default tint.
    val ink = if (danger) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    DropdownMenuItem(
        text = { Text(title, color = ink, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium) },
        onClick = onClick,
        modifier = Modifier
            .padding(horizontal = 6.dp)
            .heightIn(min = 46.dp),
        leadingIcon = {
            val vector = when {
                // Danger is checked first, so a danger item always shows Logout whatever its
                // title.
                danger -> Icons.Outlined.Logout
                // The leading icon is picked by an exact match on the title text, so renaming or
                // translating a label makes it fall back to HelpOutline.
                title == "Configuración" -> Icons.Outlined.Settings
                title == "Mi plan" -> Icons.Outlined.WorkspacePremium
                else -> Icons.Outlined.HelpOutline
            }
            Icon(vector, contentDescription = null, modifier = Modifier.size(20.dp), tint = ink)
        },
        trailingIcon = {
            Icon(Icons.Outlined.ChevronRight, contentDescription = null)
        },
    )
}
