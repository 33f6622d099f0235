/*
 * Shows one row per DeviceCapability describing its permission status in Spanish, plus a button
 * that opens the app's system settings. Statuses and the settings action both come from the object
 * returned by rememberDevicePermissions(). The panel only reads statuses and never requests a
 * permission itself.
 */
package com.quameria.businessstarter.device

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun DevicePermissionsPanel() {
    val permissions = rememberDevicePermissions()

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "Permisos del dispositivo",
            style = MaterialTheme.typography.titleMedium,
        )
        Text(
            "Se solicitan al usar una función. Puedes seguir escribiendo tus datos si no autorizas cámara o contactos.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Rows follow the enum's declaration order, so adding a capability adds a row here with no
        // other change.
        DeviceCapability.entries.forEach { capability ->
            val status = permissions.status(capability)
            ListItem(
                headlineContent = { Text(capability.title) },
                supportingContent = {
                    Text(
                        when (status) {
                            // This when is an expression with no else branch, so it must cover
                            // every status and a new status won't compile until it has a text.
                            DevicePermissionStatus.ALLOWED -> "Permitido en Android"
                            DevicePermissionStatus.NOT_REQUESTED -> "Se pedirá cuando lo necesites"
                            DevicePermissionStatus.DENIED -> "No autorizado; puedes volver a intentarlo al usar la función"
                            // BLOCKED points the user to Settings, while DENIED says the request
                            // can be tried again from the feature.
                            DevicePermissionStatus.BLOCKED -> "No autorizado; puedes cambiarlo en Ajustes"
                            DevicePermissionStatus.SELECTED_ONLY -> "Sólo se accede a lo que elijas en el selector de Android"
                        },
                    )
                },
            )
        }
        OutlinedButton(
            onClick = permissions.openSettings,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Abrir ajustes de la app") }
    }
}
