package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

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
    // A null pick throws here, before any state changes.
    setExistingDocument(existingDocument, picked!!)
    // Lines are cleared for every pick, even when no document matches.
    setExistingLines(existingLines, "[]")
    val selected = existingDocuments
        .firstOrNull { it.optString("id") == picked }
    // With no document matching the id, the amount keeps its previous value.
    if (selected != null) {
        setAmount(amount, selected.optString("amount"))
    }
}

private fun onWeightEntered(
    id: String,
    weights: MutableState<String>,
    value: String
) {
    // Weights are kept as JSON object text keyed by id, so entering a value for an id already
    // present replaces it. Stored text that isn't a JSON object makes the constructor throw
    // JSONException.
    setWeights(weights, JSONObject(getWeights(weights)).put(id, value).toString())
}
