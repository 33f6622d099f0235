/*
 * Renders the customer and supplier screens from an AppSnapshot, with a shared private dialog for
 * entering a name and phone. On each screen, a local `add` flag opens that dialog, and a nullable
 * `payId` holds the id whose payment dialog is open. Each dialog's confirm handler calls the
 * caller's callback first and then clears its flag or id, so the dialog leaves composition.
 * Supplier cards also list that supplier's payables, filtered out of the same snapshot, behind a
 * per-card toggle.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.device.ContactPickerButton
import com.quameria.businessstarter.shared.PaymentMethod

@Composable
fun CustomersScreen(snapshot: AppSnapshot, onAdd: (String, String) -> Unit, onPayment: (String, Long, PaymentMethod) -> Unit) {
    // Both use plain remember, so an open dialog is lost when the activity is recreated, unlike
    // the supplier details toggle below.
    var add by remember { mutableStateOf(false) }; var payId by remember { mutableStateOf<String?>(null) }
    Page("Clientes", "El fiado deja de vivir en una libreta: una venta a crédito crea saldo y los abonos lo reducen.", action = { Button(onClick = { add = true }){ Icon(Icons.Outlined.Add,null); Spacer(Modifier.width(6.dp)); Text("Cliente") } }) {
        if (snapshot.customers.isEmpty()) EmptyState("Sin clientes", "Crea clientes para asociar pedidos o ventas al crédito.")
        // The collect button and the error colour appear only for a positive balance, for example
        // 1500 cents. A zero or negative balance shows the neutral colour and no button.
        snapshot.customers.forEach { c -> Card(Modifier.fillMaxWidth().padding(bottom = 8.dp)){ Row(Modifier.padding(14.dp), verticalAlignment = Alignment.Top){ Column(Modifier.weight(1f)){ Text(c.name, fontWeight=FontWeight.Bold); if(c.phone.isNotBlank()) Text(c.phone, style=MaterialTheme.typography.bodySmall); Text("Saldo: ${money(c.balanceCents)}", color = if(c.balanceCents>0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant) }; if(c.balanceCents>0) TextButton(onClick={payId=c.id}){ Text("Cobrar") } } } }
        Spacer(Modifier.height(80.dp))
    }
    // When `add` becomes false the dialog leaves composition, so its saved fields start empty the
    // next time it opens.
    if (add) NamePhoneDialog("Nuevo cliente", { add=false }) { n, p -> onAdd(n, p); add=false }
    // The title looks up the name by id. If that customer is no longer in the snapshot, the title
    // ends with an empty name, but the dialog still opens and `onPayment` still receives the id.
    payId?.let { id -> MoneyPaymentDialog("Abono de ${snapshot.customers.firstOrNull{it.id==id}?.name.orEmpty()}", { payId=null }) { amount, method -> onPayment(id, amount, method); payId=null } }
}

@Composable
fun SuppliersScreen(
    snapshot: AppSnapshot,
    onAdd: (String, String) -> Unit,
    onPayment: (String, Long, PaymentMethod) -> Unit,
) {
    var add by remember { mutableStateOf(false) }
    var payId by remember { mutableStateOf<String?>(null) }
    Page(
        "Proveedores",
        "Las compras al crédito generan compromisos pendientes sin confundirlos con gasto o salida de efectivo inmediata.",
        action = {
            Button(onClick = { add = true }) {
                Icon(Icons.Outlined.Add, null)
                Spacer(Modifier.width(6.dp))
                Text("Proveedor")
            }
        },
    ) {
        if (snapshot.suppliers.isEmpty()) EmptyState("Sin proveedores", "Agrega a quienes te venden mercadería o insumos.")
        snapshot.suppliers.forEach { supplier ->
            var detailsVisible by rememberSaveable(supplier.id) { mutableStateOf(false) }
            // This runs again on every recomposition. Sorting by referenceId keeps the invoice
            // order fixed whatever order the snapshot lists payables in.
            val payables = snapshot.payables.filter { it.supplierId == supplier.id }.sortedBy { it.referenceId }
            Card(Modifier.fillMaxWidth().padding(bottom = 8.dp)) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(verticalAlignment = Alignment.Top) {
                        Column(Modifier.weight(1f)) {
                            Text(supplier.name, fontWeight = FontWeight.Bold)
                            if (supplier.phone.isNotBlank()) Text(supplier.phone, style = MaterialTheme.typography.bodySmall)
                            // A null defaultCreditDays shows the fallback text, while 30 would
                            // read "Condición habitual: 30 días".
                            Text(
                                supplier.defaultCreditDays?.let { "Condición habitual: $it días" }
                                    ?: "Sin condición de crédito guardada",
                                style = MaterialTheme.typography.bodySmall,
                            )
                            Text(
                                "Saldo: ${money(supplier.balanceCents)}",
                                color = if (supplier.balanceCents > 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // This depends only on the supplier's balance, not on whether any payables
                        // matched.
                        if (supplier.balanceCents > 0) {
                            TextButton(onClick = { payId = supplier.id }) { Text("Pagar") }
                        }
                    }
                    // If the payables later become empty while detailsVisible is still true, the
                    // toggle disappears and the expanded section below draws nothing.
                    if (payables.isNotEmpty()) {
                        TextButton(onClick = { detailsVisible = !detailsVisible }) {
                            Text(if (detailsVisible) "Ocultar facturas" else "Ver facturas pendientes (${payables.size})")
                        }
                    }
                    if (detailsVisible) {
                        payables.forEach { payable ->
                            HorizontalDivider()
                            Text(
                                "Factura / documento: ${payable.documentNumber.ifBlank { payable.referenceId }}",
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.SemiBold,
                            )
                            PurchaseCreditSummary(payable.creditTerms, payable.creditTermsIssue)
                            Text("Pendiente: ${money(payable.outstandingCents)}", style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(80.dp))
    }
    if (add) NamePhoneDialog("Nuevo proveedor", { add = false }) { n, p ->
        onAdd(n, p)
        add = false
    }
    // This mirrors the customer flow: a supplier missing from the snapshot gives a title with an
    // empty name, yet the payment is still sent for the stored id.
    payId?.let { id ->
        MoneyPaymentDialog("Pago a ${snapshot.suppliers.firstOrNull { it.id == id }?.name.orEmpty()}", { payId = null }) { amount, method ->
            onPayment(id, amount, method)
            payId = null
        }
    }
}

/**
 * Holds name and phone in rememberSaveable state, which starts empty each time the dialog enters
 * composition. Picking a contact overwrites both fields. Save is enabled only for a non-blank
 * name, while the phone may stay blank, and both strings go to onSave as typed. The dialog never
 * closes itself; the caller's onSave or onDismiss must clear the flag that shows it.
 */
@Composable
private fun NamePhoneDialog(title: String, onDismiss: () -> Unit, onSave: (String, String) -> Unit) {
    var name by rememberSaveable{mutableStateOf("")}; var phone by rememberSaveable{mutableStateOf("")}
    AlertDialog(onDismissRequest=onDismiss, title={Text(title)}, text={Column(verticalArrangement=Arrangement.spacedBy(8.dp)){ ContactPickerButton { n,p -> name=n; phone=p }; LabeledTextField("Nombre",name,{name=it}); LabeledTextField("Teléfono",phone,{phone=it}) }}, confirmButton={Button(onClick={onSave(name,phone)},enabled=name.isNotBlank()){Text("Guardar")}}, dismissButton={TextButton(onDismiss){Text("Cancelar")}})
}
