/*
 * Shows a button that, after a disclosure dialog, opens the system contact picker and passes the
 * chosen contact's name and phone to onSelected. Progress is tracked in the saved string
 * activeOperation: it is "contact" while the picker is open, "reading" once a contact Uri is
 * returned, and empty otherwise. The Uri is saved with it, so the LaunchedEffect can resume an
 * interrupted read after recreation. Reading runs on the IO dispatcher, and failures become a
 * message under the button.
 */
package com.quameria.businessstarter.device

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun ContactPickerButton(enabled: Boolean = true, onSelected: (name: String, number: String) -> Unit) {
    val applicationContext = LocalContext.current; val updatedOnSelected = rememberUpdatedState(onSelected)
    var activeOperation by rememberSaveable { mutableStateOf("") }; var disclosureVisible by rememberSaveable { mutableStateOf(false) }
    // message is only remembered, not saved, so an error text is lost when the activity is
    // recreated, while the operation state and Uri survive.
    var message by remember { mutableStateOf<String?>(null) }; var selectedContactUri by rememberSaveable { mutableStateOf("") }
    val pickContact = rememberLauncherForActivityResult(PickContactPhone()) { contactUri ->
        if (DeviceResultGate.accepts(activeOperation, "contact")) {
            // Clearing first means a null Uri from a cancelled pick ends the flow, while a
            // returned Uri moves it to the reading step.
            activeOperation = ""
            if (contactUri != null) {
                activeOperation = "reading"
                // Stored as a String because a saveable String survives recreation.
                selectedContactUri = contactUri.toString()
            }
        }
    }
    // Keyed on both values, so setting "reading" together with a Uri starts the read, and clearing
    // them does not start another.
    LaunchedEffect(activeOperation, selectedContactUri) {
        if (activeOperation == "reading" && selectedContactUri.isNotBlank()) {
            // On cancellation the pending state is kept so the read can run again.
            var cleanupHandledByCoroutine = false
            try {
                val selectedContact = withContext(Dispatchers.IO) {
                    SelectedContactReader.read(applicationContext, Uri.parse(selectedContactUri))
                }
                // Read through rememberUpdatedState, so a recomposition that replaces onSelected
                // during the read still reaches the newest callback.
                updatedOnSelected.value(selectedContact.name, selectedContact.phone)
            } catch (error: CancellationException) {
                cleanupHandledByCoroutine = true
                throw error
            } catch (_: Exception) {
                message = "No se pudo leer ese contacto. Puedes escribir el nombre y tel\u00e9fono."
            } finally {
                if (!cleanupHandledByCoroutine) {
                    activeOperation = ""; selectedContactUri = ""
                }
            }
        }
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Opening the dialog also clears any earlier error message.
        OutlinedButton(onClick = { disclosureVisible = true; message = null }, enabled = enabled && DeviceResultGate.canLaunch(activeOperation)) { Text("Seleccionar contactos") }
        message?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
    if (disclosureVisible) AlertDialog(onDismissRequest = { disclosureVisible = false }, confirmButton = { TextButton(onClick = {
        disclosureVisible = false
        if (DeviceResultGate.canLaunch(activeOperation)) {
            // Set before launching so the result callback recognises this pick; if launch throws,
            // the state is cleared so the button can be used again.
            activeOperation = "contact"
            try { pickContact.launch(Unit) } catch (error: Throwable) { activeOperation = ""; message = "No hay un selector de contactos disponible. Puedes escribir sus datos." }
        }
    }) { Text("Elegir contacto") } }, dismissButton = { TextButton(onClick = { disclosureVisible = false }) { Text("Cancelar") } },
        title = { Text("Seleccionar contacto") },
        text = { Text("Se abrir\u00e1 el selector de contactos. Solo se leer\u00e1n el nombre y el tel\u00e9fono del contacto que elijas.") })
}
