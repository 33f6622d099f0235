/*
 * Two Compose screens record stock purchases and operating expenses from an AppSnapshot and show
 * recent entries below each form. PurchasesScreen builds a draft document in remembered state:
 * supplier choice, document header, a list of draft lines, payment method and credit terms. On
 * save it checks that draft, builds a PurchaseInput and hands it to onCreate. When a new supplier
 * is paid other than on credit, the input waits in pending until a dialog decides whether the
 * supplier is kept. ExpensesScreen parses an amount in cents and passes description, category,
 * amount and method to onAdd.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.data.ItemRecord
import com.quameria.businessstarter.data.PurchaseDocumentType
import com.quameria.businessstarter.data.PurchaseInput
import com.quameria.businessstarter.data.PurchaseLineInput
import com.quameria.businessstarter.data.SupplierDraft
import com.quameria.businessstarter.data.SupplierRecord
import com.quameria.businessstarter.device.ContactPickerButton
import com.quameria.businessstarter.shared.ItemType
import com.quameria.businessstarter.shared.PaymentMethod
import com.quameria.businessstarter.shared.QuantityMath
import java.time.LocalDate

/**
 * The when covers all five document types, so adding a type needs a label here. The label is used
 * by both the dropdown and the recent-purchases list.
 */
internal fun purchaseDocumentLabel(t: PurchaseDocumentType): String = when (t) {
    PurchaseDocumentType.FACTURA -> "Factura"
    PurchaseDocumentType.CCF -> "Crédito fiscal / CCF"
    PurchaseDocumentType.TICKET -> "Ticket o comprobante"
    PurchaseDocumentType.REMISION -> "Nota de remisión"
    PurchaseDocumentType.OTRO -> "Otro documento"
}

/**
 * Only a successful save calls onCreate, and after it the screen clears the lines, document number
 * and notes. Supplier, document type and payment stay as they were, ready for the next document.
 */
@Composable
fun PurchasesScreen(snapshot: AppSnapshot, onCreate: (PurchaseInput) -> Unit) {
    // Only items that track stock, are not PRODUCED and are not bundles can be bought. This one
    // list feeds the item dropdown, the starting itemId and selectedItem.
    val stockItems = snapshot.items.filter { it.trackStock && it.type != ItemType.PRODUCED && !it.details.isBundle }
    // "__NEW__" marks a supplier typed on this form, and any other value is taken as a supplier
    // id. The string is compared in several places below, so every use must match.
    var supplierChoice by remember { mutableStateOf("__NEW__") }
    var supplierName by remember { mutableStateOf("") }
    var supplierPhone by remember { mutableStateOf("") }
    var documentType by remember { mutableStateOf(PurchaseDocumentType.FACTURA) }
    var documentNumber by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    // Falls back to an empty id when no item can be bought, and the add-line check rejects a blank
    // id.
    var itemId by remember { mutableStateOf(stockItems.firstOrNull()?.id ?: "") }
    var lotCode by remember { mutableStateOf("") }
    var expiresOn by remember { mutableStateOf("") }
    // Quantity and cost stay as text while typed and are parsed only when a line is added.
    var quantity by remember { mutableStateOf("1") }
    var unitCost by remember { mutableStateOf("") }
    var payment by remember { mutableStateOf(PaymentMethod.CASH) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds at most one line per item id, because adding an item already in the list replaces its
    // line.
    val lines = remember { mutableStateListOf<PurchaseDraftLine>() }
    // Holds the finished input while the save-supplier dialog is open, and is null otherwise.
    var pending by remember { mutableStateOf<PurchaseInput?>(null) }
    val selectedItem = stockItems.firstOrNull { it.id == itemId }
    // Credit form state is obtained from the current supplier choice. Its build method runs only
    // when payment is CREDIT.
    val credit = rememberPurchaseCreditForm(supplierChoice)
    // Null when no supplier in the snapshot has the chosen id.
    val selectedSupplier = snapshot.suppliers.firstOrNull { it.id == supplierChoice }
    // Runs again each time the chosen item changes and overwrites any typed cost with the item's
    // stored purchase cost. For example, 1250 cents becomes "12.50". A cost of zero or less leaves
    // the field empty.
    LaunchedEffect(itemId) {
        val item = selectedItem ?: return@LaunchedEffect
        unitCost = if (item.purchaseCostCents > 0) "%.2f".format(item.purchaseCostCents / 100.0) else ""
    }
    Page("Compras", "El inventario entra por un documento de compra y queda trazado en Kardex.") {
        // With nothing to buy, an empty state replaces the form, but recent purchases are still
        // listed below it.
        if (stockItems.isEmpty()) EmptyState("Primero crea tu catálogo", "Crea los artículos que compras o revendes. Su existencia inicial será cero; después regresa aquí para registrar el documento de compra.")
        else Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("1 · Proveedor", fontWeight = FontWeight.Bold)
                // The options are the new-supplier marker followed by every supplier id. An id
                // with no matching record shows the generic label "Proveedor".
                SimpleDropdown("Proveedor", supplierChoice, listOf("__NEW__") + snapshot.suppliers.map(SupplierRecord::id), { id -> if (id == "__NEW__") "Nuevo proveedor" else snapshot.suppliers.firstOrNull { it.id == id }?.name ?: "Proveedor" }) { supplierChoice = it }
                // The name and phone fields appear only for a new supplier. Picking a contact
                // fills both fields at once.
                if (supplierChoice == "__NEW__") {
                    ContactPickerButton(onSelected = { name, phone -> supplierName = name; supplierPhone = phone })
                    LabeledTextField("Nombre del proveedor", supplierName) { supplierName = it }
                    LabeledTextField("Teléfono / contacto", supplierPhone, { supplierPhone = it }, helper = "Opcional. Si compras al crédito, el proveedor se guardará.")
                }
                HorizontalDivider()
                Text("2 · Documento de compra", fontWeight = FontWeight.Bold)
                SimpleDropdown("Tipo de documento", documentType, PurchaseDocumentType.entries, ::purchaseDocumentLabel) { documentType = it }
                LabeledTextField("Número o referencia", documentNumber, { documentNumber = it }, placeholder = "Ej.: FAC-001-000245")
                LabeledTextField("Nota", notes, { notes = it }, helper = "Opcional: lote, observación o referencia interna.")
                HorizontalDivider()
                Text("3 · Artículos que ingresan", fontWeight = FontWeight.Bold)
                // Labels are looked up in stockItems, the same list that supplies the options.
                SimpleDropdown("Artículo", itemId, stockItems.map(ItemRecord::id), { id -> stockItems.first { it.id == id }.name }) { itemId = it }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                    Box(Modifier.weight(1f)) { LabeledTextField("Cantidad", quantity) { quantity = it } }
                    Box(Modifier.weight(1f)) {
                        MoneyInput("Costo unitario $", unitCost, { unitCost = it })
                    }
                }
                LabeledTextField("Lote (opcional)", lotCode) { lotCode = it }
                DateInput("Caducidad · AAAA-MM-DD", expiresOn, { expiresOn = it })
                // An expiry date needs a lot code and must parse as an ISO local date with
                // LocalDate.parse. A blank expiry skips this check, and a lot without a date is
                // accepted. After this, quantity must parse and be above zero, and cost must parse
                // and be zero or more, so free items are allowed.
                OutlinedButton(onClick = {
                    if (expiresOn.isNotBlank() && (lotCode.isBlank() || runCatching { LocalDate.parse(expiresOn) }.isFailure)) {
                        error = "Revisa el lote y la fecha de caducidad."; return@OutlinedButton
                    }
                    val qty = parseQuantityMicro(quantity)
                    val cost = parseMoneyCents(unitCost)
                    val selected = itemId
                    if (qty != null && qty > 0L && cost != null && cost >= 0L && selected.isNotBlank()) {
                        // Adding an item that is already listed replaces its line instead of
                        // adding to it. For example, adding 2 and then 5 of the same item leaves
                        // one line of 5.
                        val existing = lines.indexOfFirst { it.itemId == selected }
                        // Lot and expiry are trimmed before they are stored on the line.
                        val next = PurchaseDraftLine(selected, qty, cost, lotCode.trim(), expiresOn.trim())
                        if (existing >= 0) lines[existing] = next else lines.add(next)
                        // Only the quantity resets, to "1". Cost, lot and expiry keep their values
                        // for the next line.
                        quantity = "1"; error = null
                    } else error = "Revisa artículo, cantidad y costo."
                }, modifier = Modifier.fillMaxWidth()) { Text("Agregar línea al documento") }
                // Each row shows quantity, unit cost and the line amount from
                // QuantityMath.lineAmount, which takes cost in cents and quantity in micro units.
                // The name is looked up among all snapshot items, and a missing item shows as
                // blank. Rows are removed by their index.
                lines.forEachIndexed { index, line ->
                    val item = snapshot.items.firstOrNull { it.id == line.itemId }
                    ListItem(headlineContent = { Text(item?.name.orEmpty(), fontWeight = FontWeight.SemiBold) }, supportingContent = { Text("${qty(line.quantityMicro)} ${item?.unitName.orEmpty()} · ${money(line.unitCostCents)} c/u") }, trailingContent = { Row(verticalAlignment = Alignment.CenterVertically) { Text(money(QuantityMath.lineAmount(line.unitCostCents, line.quantityMicro)), fontWeight = FontWeight.Bold); IconButton(onClick = { lines.removeAt(index) }) { Icon(Icons.Default.Close, "Quitar línea") } } })
                }
                HorizontalDivider()
                Text("4 · Condición de compra", fontWeight = FontWeight.Bold)
                // Purchases offer CREDIT but not OTHER. The expense screen below does the reverse.
                SimpleDropdown("Pago", payment, listOf(PaymentMethod.CASH, PaymentMethod.CARD, PaymentMethod.TRANSFER, PaymentMethod.CREDIT), ::paymentLabel) { payment = it }
                if (payment == PaymentMethod.CREDIT) {
                    PurchaseCreditFields(
                        state = credit,
                        supplier = selectedSupplier,
                        newSupplier = supplierChoice == "__NEW__"
                    )
                }
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The checks run in the order of the when, and only the first failure is shown.
                // Supplier name is checked first, then document number, then lines, then credit
                // terms.
                Button(onClick = {
                    val createNew = supplierChoice == "__NEW__"
                    val creditTerms = runCatching {
                        // Inside runCatching, any exception from building the credit terms becomes
                        // a failure, and its message becomes the error text. A payment other than
                        // credit gives a success holding null.
                        if (payment == PaymentMethod.CREDIT) {
                            credit.build(selectedSupplier, createNew)
                        } else {
                            null
                        }
                    }
                    when {
                        createNew && supplierName.isBlank() -> error = "Escribe el proveedor que emitió el documento."
                        documentNumber.isBlank() -> error = "Ingresa el número o referencia del documento."
                        lines.isEmpty() -> error = "Agrega al menos un artículo."
                        creditTerms.isFailure -> error = creditTerms.exceptionOrNull()?.message
                        else -> {
                            // supplierId and supplierDraft are never set together, since exactly
                            // one is set, chosen by createNew. saveSupplier is true for every
                            // credit purchase. For a new supplier paid without credit, it is false
                            // until the dialog picks a value. An existing supplier paid without
                            // credit is submitted at once with saveSupplier false.
                            val input = PurchaseInput(
                                supplierId = if (createNew) null else supplierChoice,
                                supplierDraft = if (createNew) SupplierDraft(supplierName, supplierPhone) else null,
                                saveSupplier = payment == PaymentMethod.CREDIT,
                                documentType = documentType,
                                documentNumber = documentNumber,
                                lines = lines.map { PurchaseLineInput(it.itemId, it.quantityMicro, it.unitCostCents, it.lotCode, it.expiresOn) },
                                paymentMethod = payment,
                                notes = notes,
                                creditTerms = creditTerms.getOrNull()
                            )
                            // A new supplier on a non-credit purchase: ask first whether to keep the supplier.
                            if (createNew && payment != PaymentMethod.CREDIT) pending = input
                            else { onCreate(input); lines.clear(); documentNumber = ""; notes = ""; error = null }
                        }
                    }
                }, modifier = Modifier.fillMaxWidth()) { Text("Guardar compra y actualizar inventario") }
            }
        }
        // The list reads straight from the snapshot, so it shows whatever onCreate stored once a
        // new snapshot arrives.
        SectionTitle("Compras recientes")
        if (snapshot.purchases.isEmpty()) EmptyState("Sin compras", "Los documentos que den ingreso a inventario aparecerán aquí.")
        // Shows the first 20 purchases in the order the snapshot gives them.
        snapshot.purchases.take(20).forEach { p ->
            ListItem(
                headlineContent = { Text("${purchaseDocumentLabel(p.documentType)} · ${p.documentNumber}", fontWeight = FontWeight.SemiBold) },
                supportingContent = {
                    Column {
                        // A purchase whose supplier name is blank shows "Proveedor no guardado"
                        // instead.
                        Text("${p.supplierName.ifBlank { "Proveedor no guardado" }} · ${paymentLabel(p.paymentMethod)}")
                        // The credit summary appears only for credit purchases and receives both
                        // the stored terms and any stored issue with them.
                        if (p.paymentMethod == PaymentMethod.CREDIT) {
                            PurchaseCreditSummary(
                                terms = p.creditTerms,
                                issue = p.creditTermsIssue
                            )
                        }
                    }
                },
                trailingContent = { Text(money(p.totalCents), fontWeight = FontWeight.Bold) }
            )
            HorizontalDivider()
        }
        Spacer(Modifier.height(80.dp))
    }
    // Both dialog buttons submit the purchase and differ only in saveSupplier. Dismissing
    // the dialog drops the draft without saving, and the lines stay on the form.
    pending?.let { draft ->
        AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = {
                Button(onClick = {
                    onCreate(draft.copy(saveSupplier = true))
                    pending = null; lines.clear(); documentNumber = ""; notes = ""
                }) { Text("Guardar proveedor y documento") }
            },
            dismissButton = {
                TextButton(onClick = {
                    onCreate(draft.copy(saveSupplier = false))
                    pending = null; lines.clear(); documentNumber = ""; notes = ""
                }) { Text("Usar solo en este documento") }
            },
            title = { Text("¿Guardar proveedor?") },
            text = { Text("Puedes guardar a ${draft.supplierDraft?.name.orEmpty()} para futuras compras y cuentas por pagar. El documento actual quedará trazado aunque decidas no guardarlo.") }
        )
    }
}

/**
 * The whole form is one card with no error text. The amount must parse and be above zero, or
 * pressing the button does nothing. Description and category may be blank.
 */
@Composable
fun ExpensesScreen(snapshot: AppSnapshot, onAdd: (String, String, Long, PaymentMethod) -> Unit) {
    var desc by remember { mutableStateOf("") }
    // Category starts as "Operación" and, unlike description and amount, is not cleared after an
    // expense is recorded.
    var category by remember { mutableStateOf("Operación") }
    var amount by remember { mutableStateOf("") }
    var method by remember { mutableStateOf(PaymentMethod.CASH) }
    Page("Gastos", "Registra costos operativos que no son compra de inventario.") {
        Card(Modifier.fillMaxWidth()) { Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            LabeledTextField("Descripción", desc) { desc = it }
            LabeledTextField("Categoría", category) { category = it }
            MoneyInput("Importe $", amount, { amount = it })
            // Expenses offer OTHER but not CREDIT, so every expense is recorded with an immediate
            // payment method.
            SimpleDropdown("Forma de pago", method, listOf(PaymentMethod.CASH, PaymentMethod.CARD, PaymentMethod.TRANSFER, PaymentMethod.OTHER), ::paymentLabel) { method = it }
            // On success, only description and amount are cleared. Category and payment method
            // carry over to the next expense.
            Button(onClick = { parseMoneyCents(amount)?.takeIf { it > 0 }?.let { onAdd(desc, category, it, method); desc = ""; amount = "" } }, modifier = Modifier.fillMaxWidth()) { Text("Registrar gasto") }
        } }
        SectionTitle("Recientes")
        if (snapshot.expenses.isEmpty()) EmptyState("Sin gastos registrados", "Cuando registres luz, transporte, alquiler u otros gastos aparecerán aquí.")
        // Shows the first 40 expenses in the order the snapshot gives them.
        snapshot.expenses.take(40).forEach {
            ListItem(headlineContent = { Text(it.description) }, supportingContent = { Text("${it.category} · ${paymentLabel(it.paymentMethod)}") }, trailingContent = { Text(money(it.amountCents), fontWeight = FontWeight.SemiBold) })
            HorizontalDivider()
        }
        Spacer(Modifier.height(80.dp))
    }
}
