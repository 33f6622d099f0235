package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

// Validates the form state, builds the customer and payload JSON, and launches the save.
internal fun submitCustomer(
    scope: CoroutineScope,
    nameState: MutableState<String>, kindState: MutableState<String>,
    docState: MutableState<String>, contactState: MutableState<String>,
    errorState: MutableState<String?>,
    creditState: MutableState<Boolean>, daysState: MutableState<String>,
    limitState: MutableState<String>, tradeState: MutableState<String>,
    nrcState: MutableState<String>, phoneState: MutableState<String>,
    emailState: MutableState<String>, addressState: MutableState<String>,
    departmentState: MutableState<String>, districtState: MutableState<String>,
    busyState: MutableState<Boolean>,
    request: suspend (String, String, String, JSONObject?, String?) -> String,
    admin: Boolean, key: String?, onSaved: () -> Unit
) {
    // Only legal persons (JURIDICA) must also give a document and a contact name.
    if (nameOf(nameState).isBlank() ||
        (kindOf(kindState) == "JURIDICA" &&
            (docOf(docState).isBlank() || contactOf(contactState).isBlank()))) {
        setError(errorState, "Completa los campos obligatorios."); return
    }
    if (creditOn(creditState)) {
        // An unparsable day count becomes 0, which fails the range check, so only whole numbers
        // from 1 to 730 pass.
        val days = daysOf(daysState).toIntOrNull() ?: 0
        if (days !in 1..730) {
            setError(errorState, "Indica un plazo y límite de crédito válidos."); return
        }
        // A missing or unparsable limit becomes 0 and is rejected. The parsed cents only gate this
        // check; the payload sends the trimmed text.
        val limitMinor = parseMoneyCents(limitOf(limitState)) ?: 0L
        if (limitMinor <= 0L) {
            setError(errorState, "Indica un plazo y límite de crédito válidos."); return
        }
    }
    val customerJson = JSONObject()
        .put("person_type", kindOf(kindState))
        .put("legal_name", nameOf(nameState).trim())
        .put("trade_name", tradeOf(tradeState).trim())
        .put("country_code", "SV")
        .put("identity_intent", "COMMERCIAL_RELATIONSHIP")
    customerJson.put("identities", JSONArray().apply {
        // The identities array may stay empty. A document is typed DUI for NATURAL and NIT
        // otherwise.
        if (docOf(docState).isNotBlank()) put(JSONObject()
            .put("issuing_country", "SV")
            .put("id_type", if (kindOf(kindState) == "NATURAL") "DUI" else "NIT")
            .put("value", docOf(docState).trim()))
        if (kindOf(kindState) == "JURIDICA" && nrcOf(nrcState).isNotBlank()) put(JSONObject()
            .put("issuing_country", "SV").put("id_type", "NRC").put("value", nrcOf(nrcState).trim()))
    })
    customerJson.put("contacts", JSONArray().put(JSONObject()
        .put("name", contactOf(contactState).ifBlank { nameOf(nameState) }.trim())
        .put("phone", phoneOf(phoneState).trim())
        .put("email", emailOf(emailState).trim())
        .put("purposes", JSONArray().put("COMMERCIAL"))))
    // The whole sites key is left out when the address is blank.
    if (addressOf(addressState).isNotBlank()) {
        customerJson.put("sites", JSONArray().put(JSONObject()
            .put("label", "Dirección principal")
            .put("address", addressOf(addressState).trim())
            .put("department", departmentOf(departmentState).trim())
            .put("district", districtOf(districtState).trim())
            .put("country_code", "SV")
            .put("uses", JSONArray().put("BILL_TO").put("SHIP_TO"))
            .put("primary_for", JSONArray().put("BILL_TO").put("SHIP_TO"))))
    }
    val payload = JSONObject().put("customer", customerJson)
    // The check above has already confirmed the days text parses, so toInt() here matches it.
    if (creditOn(creditState)) {
        payload.put("commercial", JSONObject()
            .put("credit", JSONObject()
                .put("payment_mode", "CREDIT")
                .put("limit", limitOf(limitState).trim())
                .put("days", daysOf(daysState).toInt()))
            .put("reason", "Condiciones solicitadas al crear el cliente en Mobile"))
    }
    setBusy(busyState, true); setError(errorState, null)
    scope.launch { sendCustomerPayload(request, admin, payload, customerJson, key, onSaved, errorState, busyState)
    }
}
