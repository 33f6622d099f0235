package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudDone
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.auth.AccountRecord

@Composable
private fun ExistingCloudWorkspaceScreen(account: AccountRecord, onLogout: () -> Unit) {
    val ws = account.workspace

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Card(
            modifier = Modifier
                .widthIn(max = 650.dp)
                .fillMaxWidth()
                .padding(20.dp)
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The icon is decorative, and the heading text carries the meaning.
                Icon(Icons.Outlined.CloudDone, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "Tu negocio ya existe en QuameRia",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
                // With no workspace this renders an empty string, and the heading still shows.
                Text(
                    text = ws?.name.orEmpty(),
                    style = MaterialTheme.typography.titleLarge
                )
                Spacer(Modifier.height(8.dp))
                Text("Este dispositivo todavía no tiene una copia operativa local. No crearemos otro negocio ni mezclaremos información.")

                Spacer(Modifier.height(12.dp))
                // The plan and user rows appear only when a workspace is present.
                ws?.let { workspace ->
                    InfoRow("Plan", workspace.planName.ifBlank { workspace.planCode })
                    // Shown as raw counts, for example 3 used of 5 gives "3 / 5", with no
                    // clamping.
                    InfoRow("Usuarios", "${workspace.usedUsers} / ${workspace.maxUsers}")
                }

                Spacer(Modifier.height(16.dp))
                // Logout is the only action, so this screen offers no way to create a second
                // business.
                OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
                    Text("Salir")
                }
            }
        }
    }
}
