/*
 * Provides a Compose modal for recording acquisition costs such as freight, handling and transport
 * insurance against received inventory, either as extra costs or as a re-costing of an existing
 * invoice. InventoryCostEditor keeps every form field in its own state holder and hands the same
 * holders to the content composable, which edits them, and to the footer, which reads them at tap
 * time. The footer turns the fields into a JSON body through buildCostPayload and runs a two-tap
 * flow: the first tap previews the body, and the second submits it only if it still matches the
 * previewed text. When a draft callback is supplied, it receives the body instead and no preview
 * or submit happens. Small accessor functions read and write the state holders, and two pick
 * handlers apply document and weight choices through them.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.ReceiptLong
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.food.FoodState
import java.math.BigDecimal
import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Entry point of the modal. A null invoice means costs added on their own, and a non-null invoice
 * means re-costing that invoice. When source is given, it seeds the cost key, kind, concept,
 * amount and method. onSubmit receives a command name, the body and a result callback, and
 * onPreview receives the body and a result callback. onRefresh runs after a successful submit.
 * When onDraft is non-null, it replaces the whole preview and submit flow.
 */
@Composable
fun InventoryCostEditor(
    state: FoodState,
    invoice:JSONObject?,
    source:JSONObject?,
    onSubmit:(String,JSONObject,(Result<String>)->Unit)->Unit,
    onPreview:(JSONObject,(Result<JSONObject>)->Unit)->Unit,
    onRefresh:()->Unit,
    draftLines:List<JSONObject> = emptyList(),
    onDraft:((JSONObject)->Unit)? = null,
    onDismiss:()->Unit
){
    // With no inventory context, the supplier and existing-document lists are empty, so only a new
    // document for a non-recurring supplier can be entered.
    val ctx=state.inventoryContext
    val suppliers=ctx?.let{objectRows(it,"suppliers")}?:emptyList()
    val sources=purchasePaymentSources(ctx)
    // The key is saveable, so the same costKey survives recomposition and activity recreation.
    // Every preview and submit of this editor therefore carries one stable key, and with no source
    // a fresh random UUID is used.
    val key=rememberSaveable{source?.optString("costKey")?:UUID.randomUUID().toString()}
    val kind=rememberSaveable{initialKindState(source)}
    // Without a source, the concept starts as FREIGHT, the amount starts empty and the method
    // starts as VALUE.
    val concept=rememberSaveable{mutableStateOf(source?.optString("concept")?:"FREIGHT")}
    val amount=rememberSaveable{mutableStateOf(source?.optString("amount")?:"")}
    val method=rememberSaveable{mutableStateOf(source?.optString("method")?:"VALUE")}
    val note=rememberSaveable{mutableStateOf("")}
    // The due date defaults to today plus 14 days in ISO yyyy-MM-dd text, which is the form that
    // buildCostPayload later checks with LocalDate.parse.
    val due=rememberSaveable{mutableStateOf(LocalDate.now().plusDays(14).toString())}
    val supplier=rememberSaveable{mutableStateOf("")}
    val name=rememberSaveable{mutableStateOf("")}
    val phone=rememberSaveable{mutableStateOf("")}
    val number=rememberSaveable{mutableStateOf("")}
    val date=rememberSaveable{mutableStateOf(LocalDate.now().toString())}
    val sourceId=rememberSaveable{mutableStateOf("")}
    // The editor starts in pay-now mode. The 30-day credit term is used only if the user switches
    // to credit.
    val credit=rememberSaveable{mutableStateOf(false)}
    val days=rememberSaveable{mutableStateOf("30")}
    // An empty document id means "register a new document". The selected line ids are kept as JSON
    // array text so they fit in saveable state.
    val existingDocument=rememberSaveable{mutableStateOf("")}
    val existingLines=rememberSaveable{mutableStateOf("[]")}
    val existingDocuments=ctx?.let{objectRows(it,"costDocuments")}?:emptyList()
    // The default tax rule stays in effect unless the context offers more than one rule, because
    // only then is the tax dropdown shown.
    val taxRule=rememberSaveable{mutableStateOf("INTERNAL_NO_TAX")}
    // Holds a JSON object as text that maps each itemId to the weight the user typed in kilograms.
    val weights=rememberSaveable{mutableStateOf("{}")}
    val basisEvidence=rememberSaveable{mutableStateOf("")}
    val comparable=rememberSaveable{mutableStateOf(false)}
    // The busy, error and preview state use remember rather than rememberSaveable. After
    // recreation they reset, and the user has to preview again before confirming.
    val busy=remember{mutableStateOf(false)}
    val error=remember{mutableStateOf<String?>(null)}
    val review=remember{mutableStateOf<JSONObject?>(null)}
    val reviewedBody=remember{mutableStateOf("")}
    // Default the payment source to the first available one.
    LaunchedEffect(ctx){if(sourceId.value.isBlank()) sourceId.value=sources.firstOrNull()?.optString("id").orEmpty()}
    // Any edit to the form invalidates the previewed review.
    LaunchedEffect(kind.value,concept.value,amount.value,method.value,note.value,due.value,supplier.value,name.value,phone.value,number.value,date.value,sourceId.value,credit.value,days.value,weights.value,basisEvidence.value,taxRule.value,existingDocument.value,existingLines.value,comparable.value){
        // The effect is keyed on the value of every form field. Changing a field after a preview
        // therefore resets the footer label to "Revisar distribución". On first composition the
        // review is already null, so running the effect there changes nothing.
        review.value=null
    }
    // The title shows "Retaseo" only when re-costing a given invoice.
    val titleText=if(invoice==null)"Gastos adicionales · Impulsa" else "Retaseo · Impulsa"
    // The modal is told it holds unsaved input whenever the amount field has any text.
    val draftRequested=amount.value.isNotBlank()
    // The footer and the content receive the same MutableState objects. Edits made in the content
    // are therefore seen by the footer's confirm action without any extra wiring.
    MobileInventoryModal(title=titleText,onDismiss=onDismiss,busy=busy.value,dirty=draftRequested,footer={
        inventoryCostEditorFooter(onDraft,existingDocuments,existingDocument,existingLines,kind,amount,note,key,source,concept,method,invoice,comparable,basisEvidence,weights,due,supplier,name,number,date,taxRule,phone,credit,days,sources,sourceId,onDismiss,onPreview,onSubmit,onRefresh,review,busy,error,reviewedBody)
    },content={
        InventoryCostEditorContent(concept,amount,note,supplier,suppliers,name,phone,number,date,credit,days,sourceId,
            sources,ctx,taxRule,existingDocuments,existingDocument,existingLines,due,method,comparable,
            invoice,draftLines,weights,basisEvidence,kind,busy,review,key)
    })
}

/**
 * Read only once, inside rememberSaveable. A later change to source does not change the kind after
 * the first composition.
 */
private fun initialKindState(
    source:JSONObject?,
):MutableState<String> =mutableStateOf(when{
    // A provisional source starts as PROVISIONAL; anything else, or no source, starts as FINAL.
    source?.optString("kind")=="PROVISIONAL"->"PROVISIONAL"
    else->"FINAL"
})

/**
 * Builds the confirm button and its action. The action validates the form into a body, then passes
 * it to the draft callback, sends it for preview, or submits it. Which of these happens depends on
 * whether a draft callback exists, whether a preview is held, and whether the body still matches
 * the previewed text.
 */
@Composable
private fun inventoryCostEditorFooter(
    onDraft: ((JSONObject) -> Unit)?,
    existingDocuments: List<JSONObject>,
    existingDocument: MutableState<String>,
    existingLines: MutableState<String>,
    kind: MutableState<String>,
    amount: MutableState<String>,
    note: MutableState<String>,
    key: String,
    source: JSONObject?,
    concept: MutableState<String>,
    method: MutableState<String>,
    invoice: JSONObject?,
    comparable: MutableState<Boolean>,
    basisEvidence: MutableState<String>,
    weights: MutableState<String>,
    due: MutableState<String>,
    supplier: MutableState<String>,
    name: MutableState<String>,
    number: MutableState<String>,
    date: MutableState<String>,
    taxRule: MutableState<String>,
    phone: MutableState<String>,
    credit: MutableState<Boolean>,
    days: MutableState<String>,
    sources: List<JSONObject>,
    sourceId: MutableState<String>,
    onDismiss: () -> Unit,
    onPreview: (JSONObject, (Result<JSONObject>) -> Unit) -> Unit,
    onSubmit: (String, JSONObject, (Result<String>) -> Unit) -> Unit,
    onRefresh: () -> Unit,
    review: MutableState<JSONObject?>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    reviewedBody: MutableState<String>,
) {
    // Confirmation is bound to the exact body that was previewed: any field
    // changed after the preview forces a fresh one.
    // The label follows the same order as the branches in onConfirm, with draft mode first.
    val label = when {
        // In draft mode, the button only adds the cost to the purchase being composed.
        onDraft != null -> "Añadir a la compra"
        review.value == null -> "Revisar distribución"
        else -> "Confirmar ajuste de costo"
    }
    // The keys are mostly state holders, whose identity does not change, so the lambda is rebuilt
    // mainly when the lists, source, invoice or callbacks change. The review, busy, error and
    // reviewed-body holders are read through .value when the lambda runs, so they do not need to
    // be keys.
    val onConfirm: () -> Unit = remember(existingDocuments, key, source, invoice, sources, existingDocument, existingLines, kind, amount, note, concept, method, comparable, basisEvidence, weights, due, supplier, name, number, date, taxRule, phone, credit, days, sourceId, onDraft, onDismiss, onPreview, onSubmit, onRefresh) {
        {
            // Any exception from building the body becomes the footer error through the outer
            // onFailure. This covers failed require checks, date parse failures and malformed JSON
            // text alike.
            runCatching {
                buildCostPayload(existingDocuments, key, source, invoice, sources, existingDocument, existingLines, kind, amount, note, concept, method, comparable, basisEvidence, weights, due, supplier, name, number, date, taxRule, phone, credit, days, sourceId)
            }.onSuccess { body ->
                error.value = null
                when {
                    onDraft != null -> {
                        // The draft receives the validated body and the modal closes right away.
                        // Nothing is previewed or sent.
                        onDraft(body)
                        onDismiss()
                    }
                    // Step 1: preview only; the result is kept for review
                    // before anything applies.
                    review.value == null -> {
                        // Busy stays true until the preview callback returns, and the footer
                        // receives it as its busy flag.
                        busy.value = true
                        // The body is compared as text because the comparison needs the content of
                        // two separately built JSONObject instances. The same text is kept as
                        // reviewedBody for the confirm step.
                        val frozen = body.toString()
                        reviewedBody.value = frozen
                        onPreview(body) { result ->
                            busy.value = false
                            result.onSuccess { preview ->
                                // Only adopt the preview if no field changed
                                // while it was in flight.
                                val current = runCatching {
                                    // Rebuilds the body from the fields as they are now. If that
                                    // rebuild throws, current is null, cannot equal frozen, and
                                    // the preview is dropped.
                                    buildCostPayload(existingDocuments, key, source, invoice, sources, existingDocument, existingLines, kind, amount, note, concept, method, comparable, basisEvidence, weights, due, supplier, name, number, date, taxRule, phone, credit, days, sourceId).toString()
                                }.getOrNull()
                                // For example, the user previews an amount of 100 and changes it
                                // to 120 before the reply arrives. The rebuilt text differs,
                                // review stays null, and the next tap previews 120. A failed
                                // preview leaves review untouched and shows the message.
                                if (current == frozen) review.value = preview
                            }.onFailure { error.value = it.message }
                        }
                    }
                    // Step 2: commit only the reviewed body, tied to the preview's sequence.
                    body.toString() != reviewedBody.value -> {
                        // Stale review: the fields changed. Discard it so the next
                        // tap previews the current body.
                        review.value = null
                        // The review is already cleared at this point, so the next tap on the
                        // button runs a new preview.
                        error.value = "Los datos cambiaron. Revisa nuevamente el reparto."
                    }
                    else -> {
                        // Safe from null only because of the branch order: the review == null case
                        // is handled above, so here a preview is always held.
                        val previewed = review.value!!
                        // The preview's previewSequence is copied into the body as
                        // expectedSequence, and a preview without that field gives 0. The body is
                        // changed only after it was compared, so reviewedBody never contains this
                        // field.
                        body.put("expectedSequence", previewed.optLong("previewSequence"))
                        busy.value = true
                        // Only the apply command is sent from here. Busy is cleared in the
                        // callback whether the call succeeds or fails.
                        onSubmit("inventory.cost.apply", body) { result ->
                            busy.value = false
                            result.onSuccess {
                                // On success, the caller's data is refreshed before the modal
                                // closes.
                                onRefresh()
                                onDismiss()
                            }.onFailure {
                                // A failed apply shows the message and drops the preview. The user
                                // must review the distribution again before retrying.
                                error.value = it.message
                                review.value = null
                            }
                        }
                    }
                }
            }.onFailure { error.value = it.message }
        }
    }
    // The button label, busy flag and last error all come from the state above, so the footer
    // redraws whenever any of them changes.
    InventorySaveFooter(label, busy.value, error.value, onConfirm)
}

// State accessors used by the cost editor and the builder that turns the editor's state
// into the cost payload.

private fun createKindState(source: JSONObject?): MutableState<String> = mutableStateOf("FINAL")

/**
 * Each of these functions only reads or writes .value of the state holder it receives.
 * buildCostPayload uses the document and line readers, and the pick handlers at the end use the
 * document, line, amount and weight accessors.
 */
private fun getKind(kindState: MutableState<String>): String = kindState.value
private fun setKind(kindState: MutableState<String>, value: String) { kindState.value = value }
private fun getConcept(conceptState: MutableState<String>): String = conceptState.value
private fun setConcept(conceptState: MutableState<String>, value: String) { conceptState.value = value }
private fun getMethod(methodState: MutableState<String>): String = methodState.value
private fun setMethod(methodState: MutableState<String>, value: String) { methodState.value = value }
private fun getAmount(amountState: MutableState<String>): String = amountState.value
private fun setAmount(amountState: MutableState<String>, value: String) { amountState.value = value }
private fun getNote(noteState: MutableState<String>): String = noteState.value
private fun setNote(noteState: MutableState<String>, value: String) { noteState.value = value }
private fun getDue(dueState: MutableState<String>): String = dueState.value
private fun setDue(dueState: MutableState<String>, value: String) { dueState.value = value }
private fun getSupplier(supplierState: MutableState<String>): String = supplierState.value
private fun setSupplier(supplierState: MutableState<String>, value: String) { supplierState.value = value }
private fun getName(nameState: MutableState<String>): String = nameState.value
private fun setName(nameState: MutableState<String>, value: String) { nameState.value = value }
private fun getPhone(phoneState: MutableState<String>): String = phoneState.value
private fun setPhone(phoneState: MutableState<String>, value: String) { phoneState.value = value }
private fun getNumber(numberState: MutableState<String>): String = numberState.value
private fun setNumber(numberState: MutableState<String>, value: String) { numberState.value = value }
private fun getDate(dateState: MutableState<String>): String = dateState.value
private fun setDate(dateState: MutableState<String>, value: String) { dateState.value = value }
private fun getSourceId(sourceIdState: MutableState<String>): String = sourceIdState.value
private fun setSourceId(sourceIdState: MutableState<String>, value: String) { sourceIdState.value = value }
private fun getCredit(creditState: MutableState<Boolean>): Boolean = creditState.value
private fun setCredit(creditState: MutableState<Boolean>, value: Boolean) { creditState.value = value }
private fun getDays(daysState: MutableState<String>): String = daysState.value
private fun setDays(daysState: MutableState<String>, value: String) { daysState.value = value }

private fun getExistingDocument(existingDocumentState: MutableState<String>): String =
    existingDocumentState.value

private fun setExistingDocument(existingDocumentState: MutableState<String>, value: String) {
    existingDocumentState.value = value
}

private fun getExistingLines(existingLinesState: MutableState<String>): String = existingLinesState.value

private fun setExistingLines(existingLinesState: MutableState<String>, value: String) {
    existingLinesState.value = value
}

private fun getTaxRule(taxRuleState: MutableState<String>): String = taxRuleState.value
private fun setTaxRule(taxRuleState: MutableState<String>, value: String) { taxRuleState.value = value }
private fun getWeights(weightsState: MutableState<String>): String = weightsState.value
private fun setWeights(weightsState: MutableState<String>, value: String) { weightsState.value = value }
private fun getBasisEvidence(basisEvidenceState: MutableState<String>): String = basisEvidenceState.value
private fun setBasisEvidence(basisEvidenceState: MutableState<String>, value: String) { basisEvidenceState.value = value }
private fun getComparable(comparableState: MutableState<Boolean>): Boolean = comparableState.value
private fun setComparable(comparableState: MutableState<Boolean>, value: Boolean) { comparableState.value = value }
private fun getBusy(busyState: MutableState<Boolean>): Boolean = busyState.value
private fun setBusy(busyState: MutableState<Boolean>, value: Boolean) { busyState.value = value }
private fun getError(errorState: MutableState<String>): String = errorState.value
private fun setError(errorState: MutableState<String>, value: String) { errorState.value = value }
private fun getReview(reviewState: MutableState<JSONObject?>): JSONObject? = reviewState.value
private fun setReview(reviewState: MutableState<JSONObject?>, value: JSONObject?) { reviewState.value = value }

private fun getReviewedBody(reviewedBodyState: MutableState<String>): String = reviewedBodyState.value

private fun setReviewedBody(reviewedBodyState: MutableState<String>, value: String) {
    reviewedBodyState.value = value
}

/**
 * Validates the form and assembles the body for preview, apply or draft. It chooses one of three
 * shapes: a provisional cost with a due date, a cost backed by an already registered document, or
 * a cost with a new document plus its payment or credit terms. It throws on the first rule the
 * form breaks. It is called for the tap and again when a preview returns, so it must not change
 * any state.
 */
private fun buildCostPayload(
    existingDocuments: List<JSONObject>,
    key: String,
    source: JSONObject?,
    invoice: JSONObject?,
    sources: List<JSONObject>,
    existingDocumentState: MutableState<String>,
    existingLinesState: MutableState<String>,
    kindState: MutableState<String>,
    amountState: MutableState<String>,
    noteState: MutableState<String>,
    conceptState: MutableState<String>,
    methodState: MutableState<String>,
    comparableState: MutableState<Boolean>,
    basisEvidenceState: MutableState<String>,
    weightsState: MutableState<String>,
    dueState: MutableState<String>,
    supplierState: MutableState<String>,
    nameState: MutableState<String>,
    numberState: MutableState<String>,
    dateState: MutableState<String>,
    taxRuleState: MutableState<String>,
    phoneState: MutableState<String>,
    creditState: MutableState<Boolean>,
    daysState: MutableState<String>,
    sourceIdState: MutableState<String>
): JSONObject {
    // Null when no existing document is chosen, or when the chosen id is no longer among the
    // documents in the context.
    val reusableInvoice = existingDocuments.firstOrNull { it.optString("id") == getExistingDocument(existingDocumentState) }
    // Turns the saved JSON array text into a list of line ids. Text that is not a JSON array makes
    // the constructor throw.
    val selectedLineIds = JSONArray(getExistingLines(existingLinesState)).let { array -> List(array.length()) { array.getString(it) } }
    // With no reusable document, the selected-line list is empty.
    val selectedLines = reusableInvoice?.let { objectRows(it, "lines") }?.filter { it.optString("id") in selectedLineIds }.orEmpty()
    // Every selected line must exist, be unallocated, uncredited and carry a positive capitalizable amount.
    if (kindState.value == "FINAL" && reusableInvoice?.optString("sourceScope") == "LINES" &&
        (selectedLineIds.isEmpty() || selectedLines.size != selectedLineIds.size ||
            selectedLines.any { line ->
                line.optBoolean("costAllocated") || line.optBoolean("credited") ||
                    line.optString("capitalizableAmount").toBigDecimalOrNull()?.signum() != 1
            })
    ) {
        // For example, if ids a and b are selected but the document now lists only a, the sizes 1
        // and 2 differ and the build stops here. A line whose capitalizable amount is missing,
        // zero or negative also stops it.
        throw IllegalArgumentException("Selecciona las líneas de servicio disponibles del comprobante.")
    }
    // Line-scoped invoices take the amount from the selected lines instead of the typed amount.
    val amount = if (kindState.value == "FINAL" && reusableInvoice?.optString("sourceScope") == "LINES") {
        // Adds up the selected lines. For example, 40.00 and 15.50 give 55.50, and whatever is
        // typed in the amount field is ignored. Each amount was already proven to parse by the
        // check above.
        selectedLines.fold(BigDecimal.ZERO) { total, line -> total + BigDecimal(line.getString("capitalizableAmount")) }
    } else amountState.value.replace(',', '.').toBigDecimalOrNull()
    // A decimal comma is accepted by turning it into a dot, so 12,5 becomes 12.5. Text that cannot
    // be parsed or is negative is rejected. Zero passes only for a provisional cost, and a final
    // cost needs a positive amount.
    require(amount != null && amount.signum() >= 0 && (kindState.value == "PROVISIONAL" || amount.signum() > 0)) {
        "Escribe un importe válido."
    }
    // A note is required in every branch. For a new document it is also copied into the document's
    // notes.
    require(noteState.value.isNotBlank()) { "Explica a qué corresponde el cargo." }
    // expectedVersion comes from the source being edited and is 0 for a brand-new cost. The amount
    // is written with toPlainString, so no exponent notation reaches the body.
    val payload = JSONObject().put("costKey", key)
        .put("expectedVersion", source?.optInt("version") ?: 0).put("kind", kindState.value).put("concept", conceptState.value)
        .put("amount", amount.toPlainString()).put("method", methodState.value).put("note", noteState.value)
    // Present only when re-costing an invoice. getString throws if that invoice has no id.
    invoice?.let { payload.put("invoiceId", it.getString("id")) }
    // Value-based allocation needs no extra proof. Weight or quantity allocation requires the
    // comparable checkbox and some evidence text, and only then are they added to the body.
    if (methodState.value != "VALUE") {
        require(comparableState.value && basisEvidenceState.value.isNotBlank()) {
            "Confirma y documenta una base física comparable."
        }
        payload.put("comparable", true).put("basisEvidence", basisEvidenceState.value)
        // The weights are sent as the user typed them, as text keyed by itemId. With no weights
        // entered, an empty object is sent.
        if (methodState.value == "WEIGHT") payload.put("weightsKg", JSONObject(weightsState.value))
    }
    // A provisional cost checks only that the due date parses and keeps the typed text. This
    // branch is taken before the document check, so any chosen existing document or new-document
    // fields are left out of the body.
    if (kindState.value == "PROVISIONAL") payload.put("dueDate", dueState.value.also { LocalDate.parse(it) })
    else if (existingDocumentState.value.isNotBlank()) {
        // An id chosen earlier that is missing from the current list asks the user to refresh the
        // available documents.
        val linked = reusableInvoice ?: throw IllegalArgumentException("Actualiza los comprobantes disponibles.")
        payload.put("sourceInvoiceId", existingDocumentState.value).also {
            // For a line-scoped document the chosen line ids are sent. Otherwise an empty document
            // object goes with the source invoice id.
            if (linked.optString("sourceScope") == "LINES") it.put("sourceLineIds", JSONArray(selectedLineIds)) else it.put("document", JSONObject())
        }
    }
    else {
        // New-document branch: either a registered supplier or a typed supplier name is enough.
        require(supplierState.value.isNotBlank() || nameState.value.isNotBlank()) {
            "Identifica al proveedor del cargo."
        }
        require(numberState.value.isNotBlank()) { "Escribe el número de su comprobante." }
        // Parsed only to reject a malformed date. The body stores the text as typed.
        LocalDate.parse(dateState.value)
        // Only the document number is trimmed. The date, notes and tax rule are sent as they are.
        val document = JSONObject().put("documentNumber", numberState.value.trim()).put("documentDate", dateState.value)
            .put("notes", noteState.value).put("taxRuleId", taxRuleState.value)
        // A registered supplier is sent by id. Otherwise a supplier draft is built from the
        // trimmed name and phone, and the phone may be empty.
        if (supplierState.value.isNotBlank()) document.put("supplierId", supplierState.value) else document.put("supplierDraft", JSONObject()
            .put("name", nameState.value.trim()).put("phone", phoneState.value.trim()))
        // Pay-now needs a selected source that is still in the list. error() throws
        // IllegalStateException, which the footer's runCatching still turns into the shown
        // message. The payment method is taken from the account itself.
        if (!creditState.value) {
            val account = sources.firstOrNull { it.optString("id") == sourceIdState.value }
                ?: error("Selecciona la fuente de pago.")
            document.put("paymentMethod", account.optString("method")).put("paymentSource", purchasePaymentSource(account))
        } else {
            // Credit is allowed only with a registered supplier, never with a supplier draft.
            require(supplierState.value.isNotBlank()) {
                "Para crédito selecciona un proveedor registrado."
            }
            val days = daysState.value.toIntOrNull()
            // The term must be a whole number of days from 1 to 730, so "0", "731" and "abc" are
            // all rejected.
            require(days != null && days in 1..730) { "Revisa el plazo de crédito." }
            document.put("paymentMethod", "CREDIT").put("creditTerms", JSONObject().put("type", "NET_DAYS").put("days", days))
        }
        payload.put("document", document)
    }
    return payload
}

// Body of the inventory cost editor modal: the cost concept, amount, note and due date, the supporting
// document or supplier and tax fields, credit terms, the allocation basis and the review summary.
@Composable
private fun InventoryCostEditorContent(
    concept: MutableState<String>,
    amount: MutableState<String>,
    note: MutableState<String>,
    supplier: MutableState<String>,
    suppliers: List<JSONObject>,
    name: MutableState<String>,
    phone: MutableState<String>,
    number: MutableState<String>,
    date: MutableState<String>,
    credit: MutableState<Boolean>,
    days: MutableState<String>,
    sourceId: MutableState<String>,
    sources: List<JSONObject>,
    ctx: JSONObject?,
    taxRule: MutableState<String>,
    existingDocuments: List<JSONObject>,
    existingDocument: MutableState<String>,
    existingLines: MutableState<String>,
    due: MutableState<String>,
    method: MutableState<String>,
    comparable: MutableState<Boolean>,
    invoice: JSONObject?,
    draftLines: List<JSONObject>,
    weights: MutableState<String>,
    basisEvidence: MutableState<String>,
    kind: MutableState<String>,
    busy: MutableState<Boolean>,
    review: MutableState<JSONObject?>,
    key: String
) {
    // Renders the modal's fields top to bottom. Every input writes straight into the shared state
    // holders that the footer reads.
    Text("Distribuye sólo los costos necesarios para adquirir estos artículos. El pago y la valoración quedarán enlazados al comprobante real.", style = MaterialTheme.typography.bodyMedium)
    // Any concept value that is not handling or insurance is labelled as acquisition freight.
    SimpleDropdown("Concepto", concept.value, listOf("FREIGHT", "HANDLING", "ACQUISITION_INSURANCE"), labelOf = {
        when (it) {
            "HANDLING" -> "Carga y manejo"
            "ACQUISITION_INSURANCE" -> "Seguro de transporte"
            else -> "Flete de adquisición"
        }
    }) { concept.value = it }
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Switching kind clears any held preview through the editor's field-change effect.
        FilterChip(kind.value == "FINAL", { kind.value = "FINAL" }, { Text("Tengo comprobante") })
        FilterChip(kind.value == "PROVISIONAL", { kind.value = "PROVISIONAL" }, { Text("Factura pendiente") })
    }
    // The amount field is hidden when a final cost uses an existing document, because the amount
    // then comes from that document or its lines. For a provisional cost, 0 is an accepted
    // estimate.
    if (existingDocument.value.isBlank() || kind.value == "PROVISIONAL") FoodMoney(if (kind.value == "FINAL") "Importe neto del cargo" else "Estimación sustentada (0 si está pendiente)", amount.value, { amount.value = it })
    LabeledTextField("Descripción y evidencia", note.value, { note.value = it }, singleLine = false)
    if (kind.value == "PROVISIONAL") {
        DateInput("Fecha esperada · AAAA-MM-DD", due.value, { due.value = it })
        FoodMessage("Mercancía recibida con costo provisional", "Podrás registrar el documento final después. Sólo se ajustará la diferencia contra la estimación; no se recibe stock ni se registra un pago por estimar.", Icons.Outlined.Info, Color(0xFFEAF2FF))
    } else {
        // The empty id is listed first and stands for registering a new document. Any id not found
        // among the documents gets that same label.
        SimpleDropdown("Comprobante", existingDocument.value, listOf("") + existingDocuments.map { it.getString("id") }, labelOf = { id -> existingDocuments.firstOrNull { it.optString("id") == id }?.optString("name") ?: "Registrar un comprobante nuevo" }) {
            existingDocument.value = it
            val document = existingDocuments.firstOrNull { row -> row.optString("id") == it }
            // Clears the line selection on every pick, so ids from the previous document are never
            // carried over.
            existingLines.value = "[]"
            // Documents that are not line-scoped copy their amount into the field. Picking the
            // empty entry finds no document and sets the amount to empty text. Line-scoped
            // documents leave the typed amount in place, and buildCostPayload ignores it.
            if (document?.optString("sourceScope") != "LINES") amount.value = document?.optString("amount").orEmpty()
        }
        if (existingDocument.value.isNotBlank()) {
            FoodMessage("Comprobante ya registrado", "Se distribuirá su costo capitalizable. No se repetirá el pago ni se creará otra deuda.", Icons.Outlined.ReceiptLong, Color(0xFFE7F5ED))
            val document = existingDocuments.firstOrNull { it.optString("id") == existingDocument.value }
            // Only line-scoped documents show per-line checkboxes. Other documents show their
            // total amount.
            if (document != null) if (document.optString("sourceScope") == "LINES") {
                Text("Selecciona los servicios de adquisición", fontWeight = FontWeight.Bold)
                val selected = JSONArray(existingLines.value).let { array -> (0 until array.length()).map { array.getString(it) } }
                objectRows(document, "lines").forEach { line ->
                    val id = line.getString("id")
                    val allocated = line.optBoolean("costAllocated")
                    val creditNote = line.optBoolean("credited")
                    // True only when the capitalizable amount parses and is above zero. A missing
                    // amount or "0" both give false.
                    val capitalizableLine = line.optString("capitalizableAmount").toBigDecimalOrNull()?.signum()?.let { it > 0 } == true
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Enabled under the same line rules that buildCostPayload enforces, and
                        // also disabled while busy. Toggling rewrites the saved JSON array text
                        // with the id added or removed.
                        Checkbox(selected.contains(id), { checked -> val next = if (checked) selected + id else selected - id; existingLines.value = JSONArray(next).toString() }, Modifier.testTag("cost-source-line-$id"), enabled = !allocated && !creditNote && capitalizableLine && !busy.value)
                        Column(Modifier.weight(1f)) {
                            // The status text shows the first matching reason in this order:
                            // already allocated, credited, no capitalizable amount. Otherwise it
                            // shows the formatted amount.
                            Text(line.optString("name")); Text(if (allocated) "Ya distribuido" else if (creditNote) "Tiene una nota de crédito" else if (!capitalizableLine) "Sin importe capitalizable" else inventoryCostMoney(line.optString("capitalizableAmount")), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                val selectedLines = objectRows(document, "lines").filter { selected.contains(it.optString("id")) }
                // A display-only total in which unparseable amounts count as zero. For example, 10
                // and 5 give 15. The payload builder itself rejects such lines.
                val sourceTotal = selectedLines.fold(java.math.BigDecimal.ZERO) { total, line -> total + (line.optString("capitalizableAmount").toBigDecimalOrNull() ?: java.math.BigDecimal.ZERO) }
                InfoRow("Importe seleccionado", inventoryCostMoney(sourceTotal.toPlainString()))
            } else InfoRow("Importe del comprobante", inventoryCostMoney(document.optString("amount")))
        } else {
            // The empty id stands for a non-recurring supplier, which reveals the name and phone
            // fields below.
            SimpleDropdown("Proveedor del cargo", supplier.value, listOf("") + suppliers.map { it.getString("id") }, labelOf = { id -> suppliers.firstOrNull { it.optString("id") == id }?.optString("name") ?: "Proveedor no recurrente" }) { supplier.value = it }
            if (supplier.value.isBlank()) {
                LabeledTextField("Nombre real del proveedor", name.value, { name.value = it })
                LabeledTextField("Teléfono (opcional)", phone.value, { phone.value = it })
            }
            LabeledTextField("Número de comprobante del cargo", number.value, { number.value = it })
            DateInput("Fecha del comprobante · AAAA-MM-DD", date.value, { date.value = it })
            // With zero or one tax rule the dropdown is hidden, and the tax rule keeps its current
            // value.
            val taxRules = if (ctx == null) emptyList() else objectRows(ctx, "taxRules")
            if (taxRules.size > 1) SimpleDropdown("Impuesto del comprobante", taxRule.value, taxRules.map { it.getString("id") }, labelOf = { id -> taxRules.firstOrNull { it.optString("id") == id }?.optString("label").orEmpty() }) { taxRule.value = it }
            // The credit option is offered only when the context allows credit. Otherwise credit
            // keeps its current value, which starts as false.
            if (ctx != null && ctx.optBoolean("canCredit")) Row {
                FilterChip(!credit.value, { credit.value = false }, { Text("Liquidar ahora") })
                Spacer(Modifier.width(8.dp))
                FilterChip(credit.value, { credit.value = true }, { Text("Compra a crédito") })
            }
            if (credit.value) {
                PurchaseIntegerField("Días de crédito", days.value, { days.value = it })
                // Shows the document date plus the credit days, for example a date plus 30 days.
                // The row is hidden while either value fails to parse.
                runCatching { LocalDate.parse(date.value).plusDays(days.value.toLong()) }.getOrNull()?.let { InfoRow("Vencimiento previsto", it.toString()) }
                InventoryCreditNotice()
            } else SimpleDropdown("Pagar desde", sourceId.value, sources.map { it.getString("id") }, labelOf = { id -> sources.firstOrNull { it.optString("id") == id }?.optString("name").orEmpty() }) { sourceId.value = it }
        }
    }
    // Changing the method resets the comparable confirmation, so the new basis has to be confirmed
    // again.
    SimpleDropdown("Distribuir por", method.value, listOf("VALUE", "WEIGHT", "QUANTITY"), labelOf = {
        when (it) {
            "WEIGHT" -> "Peso comparable (kg)"
            "QUANTITY" -> "Cantidad comparable"
            else -> "Valor neto de compra"
        }
    }) { method.value = it; comparable.value = false }
    if (method.value == "WEIGHT") {
        // Weights are asked for the invoice's lines when re-costing, and for the draft lines
        // otherwise. Lines without an itemId get no field.
        val eligibleLines = (invoice?.let { objectRows(it, "lines") } ?: draftLines).filter { it.optString("itemId").isNotBlank() }
        eligibleLines.forEach { line ->
            val itemId = line.getString("itemId")
            // Each field reads and writes the weights JSON by itemId, so lines that share an
            // itemId share one value. A blank entry removes the key rather than storing empty
            // text.
            FoodDecimal("Peso total en kg · ${line.optString("name")}", JSONObject(weights.value).optString(itemId), {
                val next = JSONObject(weights.value)
                if (it.isBlank()) next.remove(itemId) else next.put(itemId, it)
                weights.value = next.toString()
            })
        }
    }
    // The evidence text and the confirmation checkbox appear for weight and quantity allocation,
    // matching what buildCostPayload requires.
    if (method.value != "VALUE") {
        LabeledTextField(if (method.value == "WEIGHT") "Origen de los pesos" else "Por qué las unidades son comparables", basisEvidence.value, { basisEvidence.value = it })
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(comparable.value, { comparable.value = it }, Modifier.testTag("cost-comparable-basis"))
            Text(if (method.value == "WEIGHT") "Confirmo que todos los pesos están expresados en kg." else "Confirmo que las cantidades usan la misma unidad y son comparables para este cargo.", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        }
    }
    // The breakdown appears only after a successful preview and disappears as soon as any field
    // change clears it.
    val costing = review.value?.optJSONObject("costing")
    if (costing != null) {
        InventoryCostBreakdown(costing, false)
        // Shows the impact only for the preview source whose costKey matches this editor's key.
        objectRows(costing, "sources").firstOrNull { it.optString("costKey") == key }?.let { InventoryCostImpact(it) }
        Text("Los documentos anteriores conservarán sus importes. Se registrará un ajuste nuevo con fecha de este corte.", style = MaterialTheme.typography.bodySmall)
    }
}

// Top-level declarations for the inventory costing screen.
// It holds two helpers that respond to document and weight selections by updating
// the editor's state. The state accessors used here are declared elsewhere in the screen:
//   private fun setAmount(amount: MutableState<String>, s: String)
//   private fun setExistingDocument(existingDocument: MutableState<String>, s: String)
//   private fun setExistingLines(existingLines: MutableState<String>, s: String)
//   private fun getWeights(weights: MutableState<String>): String
//   private fun setWeights(weights: MutableState<String>, s: String)
private fun onExistingDocumentPicked(
    existingDocuments: List<JSONObject>,
    existingDocument: MutableState<String>,
    existingLines: MutableState<String>,
    amount: MutableState<String>,
    picked: String?
) {
    // Throws a NullPointerException when picked is null. Otherwise it stores the chosen id.
    setExistingDocument(existingDocument, picked!!)
    // Resets the line selection so ids from the previous document do not remain.
    setExistingLines(existingLines, "[]")
    val selected = existingDocuments
        .firstOrNull { it.optString("id") == picked }
    // The document's amount is copied whatever its scope. When no document matches, the amount
    // field keeps its current text.
    if (selected != null) {
        setAmount(amount, selected.optString("amount"))
    }
}

private fun onWeightEntered(
    id: String,
    weights: MutableState<String>,
    value: String
) {
    // Always stores the value, even blank text. For example, {"a":"2"} with id b and value 3
    // becomes {"a":"2","b":"3"}.
    setWeights(weights, JSONObject(getWeights(weights)).put(id, value).toString())
}
