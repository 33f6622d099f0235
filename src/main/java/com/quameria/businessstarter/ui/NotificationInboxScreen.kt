package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.notifications.NotificationInbox
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The device's inbox for this person and business; opening an item marks it read. */
@Composable
fun NotificationInboxScreen(
    actorId: String,
    workspaceId: String,
    nav: (AppDestination) -> Unit,
    onOpen: (NotificationInbox.Item) -> Unit,
) {
    val context = LocalContext.current
    // Every saved change bumps the revision, so the list is read again.
    val revision by NotificationInbox.revision.collectAsState()
    val items = remember(revision, actorId, workspaceId) { NotificationInbox.list(context, actorId, workspaceId) }
    val format = remember { SimpleDateFormat("dd/MM HH:mm", Locale.forLanguageTag("es-SV")) }
    Page("Notificaciones", "${items.count { !it.opened }} sin leer", { TextButton({ nav(AppDestination.SETTINGS) }) { Text("Permisos") } }) {
        if (items.isEmpty()) EmptyState("Sin notificaciones", "Aquí verás pedidos y alertas de inventario de este negocio.")
        items.forEach { item ->
            Card(
                onClick = {
                    NotificationInbox.markOpened(context, actorId, workspaceId, item.id)
                    onOpen(item)
                },
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = if (item.opened) MaterialTheme.colorScheme.surfaceContainerLow else MaterialTheme.colorScheme.secondaryContainer),
            ) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text("${item.category} · ${format.format(Date(item.createdAt))}", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.primary)
                    Text(item.title, fontWeight = if (item.opened) FontWeight.Normal else FontWeight.Bold)
                    Text(item.detail, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
