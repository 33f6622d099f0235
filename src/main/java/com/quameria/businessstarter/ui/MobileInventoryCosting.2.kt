package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.math.BigDecimal
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

// State accessors used by the cost editor and the builder that turns the editor's state
// into the cost payload.

private fun createKindState(source: JSONObject?): MutableState<String> = mutableStateOf("FINAL")

/**
 * Reading .value during composition subscribes the caller to recomposition, and writing it
 * schedules one.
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
 * Turns the editor state into the cost payload. Invalid input throws with a user-facing message,
 * and malformed JSON or date text throws a parse exception.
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
    // Matches by id against the selected document; null when none is selected or the id is no
    // longer in the list.
    val reusableInvoice = existingDocuments.firstOrNull { it.optString("id") == getExistingDocument(existingDocumentState) }
    // This is parsed on every call, so the state must always hold JSON array text of id strings,
    // even when no lines apply.
    val selectedLineIds = JSONArray(getExistingLines(existingLinesState)).let { array -> List(array.length()) { array.getString(it) } }
    // A duplicated id in the selection still matches only one line, so the size check below
    // rejects it.
    val selectedLines = reusableInvoice?.let { objectRows(it, "lines") }?.filter { it.optString("id") in selectedLineIds }.orEmpty()
    // Every selected line must exist, be unallocated, uncredited and carry a positive capitalizable amount.
    if (kindState.value == "FINAL" && reusableInvoice?.optString("sourceScope") == "LINES" &&
        (selectedLineIds.isEmpty() || selectedLines.size != selectedLineIds.size ||
            selectedLines.any { line ->
                line.optBoolean("costAllocated") || line.optBoolean("credited") ||
                    line.optString("capitalizableAmount").toBigDecimalOrNull()?.signum() != 1
            })
    ) {
        throw IllegalArgumentException("Selecciona las líneas de servicio disponibles del comprobante.")
    }
    // Line-scoped invoices take the amount from the selected lines instead of the typed amount.
    val amount = if (kindState.value == "FINAL" && reusableInvoice?.optString("sourceScope") == "LINES") {
        // Adding BigDecimals keeps the widest scale, so lines of "12.50" and "7.5" give 20.00.
        selectedLines.fold(BigDecimal.ZERO) { total, line -> total + BigDecimal(line.getString("capitalizableAmount")) }
    } else amountState.value.replace(',', '.').toBigDecimalOrNull()
    // Provisional costs may be zero; every other kind needs a positive amount.
    require(amount != null && amount.signum() >= 0 && (kindState.value == "PROVISIONAL" || amount.signum() > 0)) {
        "Escribe un importe válido."
    }
    require(noteState.value.isNotBlank()) { "Explica a qué corresponde el cargo." }
    val payload = JSONObject().put("costKey", key)
        .put("expectedVersion", source?.optInt("version") ?: 0).put("kind", kindState.value).put("concept", conceptState.value)
        .put("amount", amount.toPlainString()).put("method", methodState.value).put("note", noteState.value)
    invoice?.let { payload.put("invoiceId", it.getString("id")) }
    // Every method except VALUE needs a confirmed comparable basis with written evidence.
    if (methodState.value != "VALUE") {
        require(comparableState.value && basisEvidenceState.value.isNotBlank()) {
            "Confirma y documenta una base física comparable."
        }
        payload.put("comparable", true).put("basisEvidence", basisEvidenceState.value)
        // The weights state must hold JSON object text; otherwise the constructor throws.
        if (methodState.value == "WEIGHT") payload.put("weightsKg", JSONObject(weightsState.value))
    }
    // The due date is only parsed to check ISO format; the original string is what gets sent.
    if (kindState.value == "PROVISIONAL") payload.put("dueDate", dueState.value.also { LocalDate.parse(it) })
    else if (existingDocumentState.value.isNotBlank()) {
        // The document id is set but no longer listed, so the list must be refreshed before
        // saving.
        val linked = reusableInvoice ?: throw IllegalArgumentException("Actualiza los comprobantes disponibles.")
        payload.put("sourceInvoiceId", existingDocumentState.value).also {
            // Invoices that are not line-scoped send an empty document object instead of line ids.
            if (linked.optString("sourceScope") == "LINES") it.put("sourceLineIds", JSONArray(selectedLineIds)) else it.put("document", JSONObject())
        }
    }
    else {
        require(supplierState.value.isNotBlank() || nameState.value.isNotBlank()) {
            "Identifica al proveedor del cargo."
        }
        require(numberState.value.isNotBlank()) { "Escribe el número de su comprobante." }
        // Only parsed to reject dates not in ISO format; the value itself is sent as typed.
        LocalDate.parse(dateState.value)
        val document = JSONObject().put("documentNumber", numberState.value.trim()).put("documentDate", dateState.value)
            .put("notes", noteState.value).put("taxRuleId", taxRuleState.value)
        // A registered supplier takes precedence. Otherwise a draft is sent with its name and
        // phone trimmed.
        if (supplierState.value.isNotBlank()) document.put("supplierId", supplierState.value) else document.put("supplierDraft", JSONObject()
            .put("name", nameState.value.trim()).put("phone", phoneState.value.trim()))
        if (!creditState.value) {
            val account = sources.firstOrNull { it.optString("id") == sourceIdState.value }
                ?: error("Selecciona la fuente de pago.")
            document.put("paymentMethod", account.optString("method")).put("paymentSource", purchasePaymentSource(account))
        } else {
            // Credit terms need a registered supplier, so a draft is not enough.
            require(supplierState.value.isNotBlank()) {
                "Para crédito selecciona un proveedor registrado."
            }
            val days = daysState.value.toIntOrNull()
            // Both bounds are inclusive: 1 and 730 days pass, while 0, 731 or non-numeric text
            // fail.
            require(days != null && days in 1..730) { "Revisa el plazo de crédito." }
            document.put("paymentMethod", "CREDIT").put("creditTerms", JSONObject().put("type", "NET_DAYS").put("days", days))
        }
        payload.put("document", document)
    }
    return payload
}
