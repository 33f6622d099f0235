package com.quameria.businessstarter.ui

// Read and write accessors that the weekly section uses to get and set its state-backed values.

private fun readSelectedMonth(selectedMonth: androidx.compose.runtime.MutableState<String>): String = selectedMonth.value

/**
 * Assigning value goes through Compose's snapshot system, so composables that read this state are
 * scheduled to recompose.
 */
private fun writeSelectedMonth(selectedMonth: androidx.compose.runtime.MutableState<String>, value: String) {
    selectedMonth.value = value
}

/**
 * Reads intValue, the primitive Int, so the number is not boxed as it would be through the generic
 * value property.
 */
private fun readSelectedWeek(selectedWeek: androidx.compose.runtime.MutableIntState): Int = selectedWeek.intValue

private fun writeSelectedWeek(selectedWeek: androidx.compose.runtime.MutableIntState, value: Int) {
    selectedWeek.intValue = value
}

private fun readShowPicker(showPicker: androidx.compose.runtime.MutableState<Boolean>): Boolean = showPicker.value

private fun writeShowPicker(showPicker: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    showPicker.value = value
}

private fun readData(data: androidx.compose.runtime.MutableState<org.json.JSONObject?>): org.json.JSONObject? = data.value

/**
 * The state type admits null, so null can be stored here and readers must handle it.
 */
private fun writeData(data: androidx.compose.runtime.MutableState<org.json.JSONObject?>, value: org.json.JSONObject?) {
    data.value = value
}

private fun readLoading(loading: androidx.compose.runtime.MutableState<Boolean>): Boolean = loading.value

private fun writeLoading(loading: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    loading.value = value
}

private fun readError(error: androidx.compose.runtime.MutableState<String?>): String? = error.value

private fun writeError(error: androidx.compose.runtime.MutableState<String?>, value: String?) {
    error.value = value
}
