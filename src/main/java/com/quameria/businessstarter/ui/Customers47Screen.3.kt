package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

/**
 * Each setter writes straight into the shared holder, so every composable reading that state
 * recomposes. No trimming or validation happens here or in the setters below.
 */
private fun setName(nameState: MutableState<String>, value: String) {
    nameState.value = value
}

private fun getTrade(tradeState: MutableState<String>): String = tradeState.value

private fun setTrade(tradeState: MutableState<String>, value: String) {
    tradeState.value = value
}

private fun getDoc(docState: MutableState<String>): String = docState.value

private fun setDoc(docState: MutableState<String>, value: String) {
    docState.value = value
}

private fun getNrc(nrcState: MutableState<String>): String = nrcState.value

private fun setNrc(nrcState: MutableState<String>, value: String) {
    nrcState.value = value
}

private fun getPhone(phoneState: MutableState<String>): String = phoneState.value

private fun setPhone(phoneState: MutableState<String>, value: String) {
    phoneState.value = value
}

private fun getEmail(emailState: MutableState<String>): String = emailState.value

private fun setEmail(emailState: MutableState<String>, value: String) {
    emailState.value = value
}

private fun getContact(contactState: MutableState<String>): String = contactState.value

private fun setContact(contactState: MutableState<String>, value: String) {
    contactState.value = value
}

private fun getAddress(addressState: MutableState<String>): String = addressState.value

private fun setAddress(addressState: MutableState<String>, value: String) {
    addressState.value = value
}

private fun getDepartment(departmentState: MutableState<String>): String = departmentState.value

private fun setDepartment(departmentState: MutableState<String>, value: String) {
    departmentState.value = value
}

private fun getDistrict(districtState: MutableState<String>): String = districtState.value

private fun setDistrict(districtState: MutableState<String>, value: String) {
    districtState.value = value
}

/**
 * Credit is the only Boolean form field. Clearing it does not reset days or limit.
 */
private fun getCredit(creditState: MutableState<Boolean>): Boolean = creditState.value

private fun setCredit(creditState: MutableState<Boolean>, value: Boolean) {
    creditState.value = value
}

/**
 * Days and limit are held as raw text, so empty or non-numeric input stays as typed until
 * something parses it.
 */
private fun getDays(daysState: MutableState<String>): String = daysState.value

private fun setDays(daysState: MutableState<String>, value: String) {
    daysState.value = value
}

private fun getLimit(limitState: MutableState<String>): String = limitState.value

private fun setLimit(limitState: MutableState<String>, value: String) {
    limitState.value = value
}

private fun getError(errorState: MutableState<String>): String = errorState.value

private fun setError(errorState: MutableState<String>, value: String) {
    errorState.value = value
}

private fun getBusy(busyState: MutableState<Boolean>): Boolean = busyState.value

private fun setBusy(busyState: MutableState<Boolean>, value: Boolean) {
    busyState.value = value
}

// Closing is ignored while a save is in progress.
private fun onCloseIfIdle(onClose: () -> Unit, busyState: MutableState<Boolean>) {
    // Busy is read when the close is requested, so a close tapped during a save is dropped, not
    // deferred until the save ends.
    if (!getBusy(busyState)) onClose()
}

// Full-size surface hosting the customer creation form.
@Composable
private fun customer47CreateSurface(
    nameState: MutableState<String>,
    kindState: MutableState<CustomerKind47>,
    docState: MutableState<String>,
    contactState: MutableState<String>,
    creditState: MutableState<Boolean>,
    daysState: MutableState<String>,
    limitState: MutableState<String>,
    tradeState: MutableState<String>,
    nrcState: MutableState<String>,
    phoneState: MutableState<String>,
    emailState: MutableState<String>,
    addressState: MutableState<String>,
    departmentState: MutableState<String>,
    districtState: MutableState<String>,
    scope: CoroutineScope,
    request: (
        String,
        String,
        String,
        String,
        Int,
    ) -> customer47State,
    admin: Boolean,
    key: String,
    onSaved: () -> Unit,
    onClose: () -> Unit,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String>,
) {
    // Filling the whole size lets the form take the entire screen rather than wrapping its
    // content.
    Surface(modifier = Modifier.fillMaxSize()) {
        // Arguments are passed by position, and most share the type MutableState<String>, so
        // reordering them here or in customer47CreateContent still compiles but silently wires
        // fields to the wrong state. Keep both lists in the same order.
        customer47CreateContent(
            nameState,
            kindState,
            docState,
            contactState,
            creditState,
            daysState,
            limitState,
            tradeState,
            nrcState,
            phoneState,
            emailState,
            addressState,
            departmentState,
            districtState,
            scope,
            request,
            admin,
            key,
            onSaved,
            onClose,
            busyState,
            errorState,
        )
    }
}
