package com.quameria.businessstarter.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.shared.PaymentMethod
import java.util.concurrent.CancellationException
import org.json.JSONObject

// Full-screen dialog that loads a customer's record or audit trail (by tab) and hosts the payment dialog.
@Composable private fun Customer47Detail(id: String, admin: Boolean, request: suspend (String,String,JSONObject?,String?)->JSONObject?, snapshot: AppSnapshot, onPayment: (String,Long,PaymentMethod)->Unit, onClose: () -> Unit) {
    val pay = remember { mutableStateOf(false) }
    // Tab 0 loads the record. Any other tab loads the audit trail.
    val tab = remember { mutableIntStateOf(0) }
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val audit = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    // Keyed on id and tab, so switching either cancels the old request and starts a new one.
    // Cancellation is rethrown so it isn't shown as an error.
    LaunchedEffect(id, tab.intValue) { loading.value = true; error.value = null; try { if (tab.intValue == 0) { data.value=request("GET","/$id",null,null)} else { audit.value=request("GET","/$id/audit",null,null)} } catch(c:CancellationException){throw c}catch(t:Exception){error.value=t.message}finally{loading.value=false} }
    // Turning off the platform default width lets fillMaxSize cover the whole screen.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) { customer47DialogBody(admin, onClose, tab, loading, error, data, snapshot, pay, audit) }
    }
    // The payment is sent only when the loaded record has a non-blank mobile_customer_id.
    // Otherwise the dialog just closes.
    if (pay.value) MoneyPaymentDialog("Registrar abono", { pay.value = false }) { amount, method -> data.value?.optString("mobile_customer_id")?.takeIf(String::isNotBlank)?.let { onPayment(it, amount, method) }; pay.value = false }
}
