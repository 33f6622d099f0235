/*
 * Three composables cost an inventory purchase. InventoryCostEditor builds a set of remembered
 * states from a draft, or from the receipt when there is no draft, and hands them to a body. It
 * also hands them to a footer that holds the preview and submit callbacks, but only when
 * LocalInventoryDefinitions is null. InventoryCostPreviewCheck parses a draft from JSON text and
 * uses a saved review only while its distribution signature still matches the live lines. The
 * availability chip, the rates advisory and the allocation summary all come from that check.
 * InventoryRegisteredCostReview shows an adjustment that is already registered, with its sequence
 * number and the basis it leaves behind.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import java.time.LocalDate
import org.json.JSONObject

@Composable
fun InventoryCostEditor(
    receipt: JSONObject,
    receiptLines: List<JSONObject>,
    existingDocuments: List<JSONObject>,
    inventoryItems: List<JSONObject>,
    draft: JSONObject? = null,
    onDraft: ((JSONObject) -> Unit)? = null,
    stores: List<JSONObject>,
    suppliers: List<JSONObject>,
    codes: List<JSONObject>,
    paymentMethods: List<MobilePaymentMethod>,
    canApplyCost: Boolean,
    credentialId: String,
    reauthTicket: String?,
    onDismiss: () -> Unit,
    onRegisterSupplier: (JSONObject, (Result<JSONObject>) -> Unit) -> Unit,
    onPreview: (JSONObject, (Result<JSONObject>) -> Unit) -> Unit,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onRefresh: () -> Unit,
) {
    // The draft wins over the receipt, and most remember keys below read from source, so switching
    // from one to the other resets those fields.
    val source = draft ?: receipt
    // The key is not remembered, so it is computed on every recomposition; within one pass the
    // body and the footer get the same value.
    val key = inventoryIdempotencyKey()
    // When inventoryRequest returns null, invoice is the source record itself, so the reads of the
    // supplier, number and date below still find flat fields.
    val invoice = inventoryRequest(source, "invoice") ?: source
    // Only invoice and e_invoice documents count as sources; when there is exactly one, sourceId
    // below selects it by default.
    val sources = existingDocuments.filter { it.getStr("type") in setOf("invoice", "e_invoice") }
    val existingDocument = remember(source.idString("documentId")) { mutableStateOf(source.getStr("documentId")) }
    // This flag starts true whenever the source already carries a document id, and it resets when
    // that id changes.
    val existingLines = remember(source.idString("documentId")) { mutableStateOf(source.idString("documentId").isNotBlank()) }
    val kind = remember(
        receipt.getStr("id"),
        draft?.getStr("kind") ?: draft?.getStr("scope"),
        draft?.getStr("documentType"),
    ) {
        mutableStateOf(inventoryCostScope(draft ?: receipt))
    }
    // The amount is re-seeded when the draft's serialized distribution entries or its amount
    // change. A zero or negative total gives an empty input rather than "0".
    val amount = remember(receipt.getStr("id"), draft?.asJSONArray("distributionEntries")?.toString(), draft?.optDouble("amount")) {
        mutableStateOf(draft?.let { invoiceMoney(it).takeIf { value -> value > 0 } }?.let(::inventoryMoneyInput).orEmpty())
    }
    val note = remember(receipt.getStr("id")) { mutableStateOf(draft?.getStr("note").orEmpty()) }
    val concept = remember(source.getStr("id")) { mutableStateOf(source.getStr("concepto")) }
    // With no stored method, this falls back to the first payment method, or to empty text when
    // the list is empty; it also resets when the first method changes.
    val method = remember(source.getStr("id"), paymentMethods.firstOrNull()?.id) { mutableStateOf(source.getStr("paymentMethodId").ifBlank { paymentMethods.firstOrNull()?.id.orEmpty() }) }
    val comparable = remember(source.getStr("id")) { mutableStateOf("") }
    val basisEvidence = remember(source.getStr("id")) { mutableStateOf("") }
    val weights = remember(source.getStr("id")) { mutableStateOf(mutableMapOf<String, String>()) }
    // A due date that is missing or cannot be parsed becomes Bogotá today plus 30 days, which
    // matches the "30" that days starts with below.
    val due = remember(source.getStr("id")) { mutableStateOf(inventoryParseDate(source.optStr("dueDate")) ?: inventoryBogotaToday().plusDays(30)) }
    val supplier = remember(source.getStr("id")) { mutableStateOf(source.getStr("supplierJson")) }
    val name = remember(source.getStr("id")) { mutableStateOf(invoice.getStr("supplierName")) }
    // The number is read from the nested invoice first and from the flat source only when that is
    // blank; the same fallback applies to the date below, which ends at today.
    val number = remember(source.getStr("id")) { mutableStateOf(invoice.getStr("invoiceNumber").ifBlank { source.getStr("invoiceNumber") }) }
    val date = remember(source.getStr("id")) { mutableStateOf(inventoryParseDate(invoice.getStr("invoiceDate").ifBlank { source.optStr("invoiceDate") }) ?: inventoryBogotaToday()) }
    val taxRule = remember(source.getStr("id")) { mutableStateOf("none") }
    val phone = remember(source.getStr("id")) { mutableStateOf("") }
    // Credit starts on when either flag reads exactly "true".
    val credit = remember(source.getStr("id")) { mutableStateOf(source.getStr("creditEnabled") == "true" || source.getStr("requiresFinancing") == "true") }
    val days = remember(source.getStr("id")) { mutableStateOf("30") }
    // This is also keyed on existingDocuments, so a list that gains or loses invoices can change
    // the single default source.
    val sourceId = remember(source.getStr("id"), existingDocuments) { mutableStateOf(source.getStr("sourceDocumentId").ifBlank { sources.singleOrNull()?.getStr("id").orEmpty() }) }
    // The title is the document number, or "Costo de compra" when it is blank; with a draft it
    // gets a prefix, so "OC-7" becomes "Borrador OC-7".
    FullSheet(source.optStr("documentNumber").ifBlank { "Costo de compra" }.let { if (draft != null) "Borrador $it" else it }, onDismiss) {
        inventoryCostEditorBody(existingDocuments, key, source, invoice, sources, existingDocument, existingLines, kind, amount, note, concept, method, comparable, basisEvidence, weights, due, supplier, name, number, date, taxRule, phone, credit, days, sourceId)
    }
    // The footer, which carries the preview and submit actions, appears only when no inventory
    // definitions are provided.
    if (LocalInventoryDefinitions.current == null) {
        inventoryCostEditorFooter(onDraft, existingDocuments, existingDocument, existingLines, kind, amount, note, key, source, concept, method, invoice, comparable, basisEvidence, weights, due, supplier, name, number, date, taxRule, phone, credit, days, sources, sourceId, onDismiss, onPreview, onSubmit, onRefresh)
    }
}

@Composable
fun InventoryCostPreviewCheck(
    draftJson: String?,
    savedReview: JSONObject?,
    candidateLinesLive: List<JSONObject>,
    inventoryItems: List<JSONObject>,
    palette: InvoiceRuntimePalette,
    onReview: (JSONObject) -> Unit,
    onClearReview: () -> Unit,
) {
    // JSON that is absent or malformed renders nothing.
    val draft = draftJson?.let { raw -> runCatching { JSONObject(raw) }.getOrNull() } ?: return
    // A draft without localOnly counts as local-only and renders nothing; only an explicit false
    // goes on.
    if (draft.optBoolean("localOnly", true)) return
    val currentStructure = remember(draft, candidateLinesLive) {
        invoiceDistributionStructureSignature(draft, candidateLinesLive)
    }
    // A saved review is used only while the draft's distribution signature
    // matches the current structure.
    val usable = savedReview != null && draft.optStr("localDistributionSignature") == currentStructure
    val preview = if (usable) savedReview else null
    val resolved = remember(preview, draft) { preview?.optBoolean("resolved") == true }
    // With a preview, the draft is copied through its text and its mercaderias are replaced by the
    // sourceJson of the materials active at materialStateAsOf. When none are active, the draft is
    // used unchanged.
    val authorizingDraft = remember(savedReview, preview, draft) {
        if (preview == null) draft
        else {
            val materialAsOf = preview.optString("materialStateAsOf", "")
            activeMaterials(draft, materialAsOf).takeIf { it.isNotEmpty() }?.let { materials ->
                JSONObject(draft.toString()).also { raw ->
                    raw.put(
                        "mercaderias",
                        org.json.JSONArray().also { array ->
                            materials.forEach { material ->
                                array.put(JSONObject(material.optString("sourceJson", "{}")))
                            }
                        },
                    )
                }
            } ?: draft
        }
    }
    val distribution = remember(
        candidateLinesLive, authorizingDraft, inventoryItems, preview,
    ) {
        invoiceDistributionPreview(
            candidateLinesLive, authorizingDraft, inventoryItems, preview,
        )
    }
    // This is non-null whenever a saved review exists, usable or not, and optLong gives 0 when the
    // field is missing.
    val changed = savedReview?.optLong("previewSequence")
    // A missing reconciliationStatus counts as closed; a signature mismatch, no preview or any
    // other status makes the cost unavailable.
    val unavailable = !usable || preview == null || preview.optString("reconciliationStatus", "closed") != "closed"
    InventoryCostAvailabilityChip(!unavailable)
    InventoryCostAppliedRatesAdvisory(
        draft.optJSONArray("costRateBases"),
        preview?.optJSONArray("costAppliedRates"),
    )
    InventoryAllocationSummary(
        title = "Repartir el total al costo neto",
        symbol = "🧾",
        allocated = distribution.preview.allocated,
        allowRevise = true,
        actionLabel = when {
            // The order sets precedence: unavailable first, then a saved review's sequence, then
            // resolved.
            unavailable -> "Repartir al costo"
            changed != null -> "Continuar con el reparto"
            resolved -> "Guardar ajuste de costo"
            else -> "Revisar antes de guardar"
        },
        actionEnabled = !unavailable,
        onRevise = { onReview(authorizingDraft) },
    ) {
        when {
            // The body follows the same order as the action label, so the notice always agrees
            // with the button.
            unavailable -> InventoryDoneRow("El costo se calculará al guardar la compra y requerirá revisión antes de distribuirse.", true)
            changed != null -> InventoryCostChangedNotice(changed)
            else -> InventoryCostPostStateBasis(
                title = "Asigna el valor nuevo para exactamente al menos una mercadería.",
                verb = "quedará",
                amount = invoiceMoney(preview ?: JSONObject()),
                palette = palette,
                invoiceItems = invoiceLinesArray(draft),
                inventoryItems = inventoryItems,
            )
        }
    }
}

@Composable
fun InventoryRegisteredCostReview(
    receiptId: String,
    preview: JSONObject,
    inventoryItems: List<JSONObject>,
) {
    // The sequence is 0 when previewSequence is missing.
    val sequence = preview.optLong("previewSequence")
    val definitions = LocalInventoryDefinitions.current
    InventoryDone(
        message = "Ajuste de costo %,d".format(sequence).replace(',', '.'),
        detail = "Actualmente incluye ${inventoryMoney(invoiceMoney(preview))}. Puedes revisar o corregir el reparto.",
        actionLabel = "Revisar o corregir",
        onAction = { editInventoryCost(definitions, receiptId, sequence) },
    )
    // This uses the conditional "quedaría" where the preview check says "quedará", and it reads
    // the invoice lines from the preview rather than from a draft.
    InventoryCostPostStateBasis(
        title = "Asigna el valor nuevo para exactamente al menos una mercadería.",
        verb = "quedaría",
        amount = invoiceMoney(preview),
        palette = LocalInvoiceRuntimePalette.current,
        invoiceItems = invoiceLinesArray(preview),
        inventoryItems = inventoryItems,
    )
}
