package com.quameria.businessstarter.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.quameria.businessstarter.food.FoodState
import java.time.LocalDate
import java.util.UUID
import org.json.JSONObject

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
    val ctx=state.inventoryContext
    val suppliers=ctx?.let{objectRows(it,"suppliers")}?:emptyList()
    val sources=purchasePaymentSources(ctx)
    // Reuses the source's costKey when editing; otherwise a random UUID is made once and kept
    // across recomposition and recreation.
    val key=rememberSaveable{source?.optString("costKey")?:UUID.randomUUID().toString()}
    // rememberSaveable runs this only on first composition, so a later change of source does not
    // change kind.
    val kind=rememberSaveable{initialKindState(source)}
    val concept=rememberSaveable{mutableStateOf(source?.optString("concept")?:"FREIGHT")}
    val amount=rememberSaveable{mutableStateOf(source?.optString("amount")?:"")}
    val method=rememberSaveable{mutableStateOf(source?.optString("method")?:"VALUE")}
    val note=rememberSaveable{mutableStateOf("")}
    // Due date defaults to today plus 14 days, as an ISO yyyy-MM-dd string.
    val due=rememberSaveable{mutableStateOf(LocalDate.now().plusDays(14).toString())}
    val supplier=rememberSaveable{mutableStateOf("")}
    val name=rememberSaveable{mutableStateOf("")}
    val phone=rememberSaveable{mutableStateOf("")}
    val number=rememberSaveable{mutableStateOf("")}
    val date=rememberSaveable{mutableStateOf(LocalDate.now().toString())}
    val sourceId=rememberSaveable{mutableStateOf("")}
    val credit=rememberSaveable{mutableStateOf(false)}
    val days=rememberSaveable{mutableStateOf("30")}
    val existingDocument=rememberSaveable{mutableStateOf("")}
    val existingLines=rememberSaveable{mutableStateOf("[]")}
    // Rebuilt from ctx on every recomposition, not saved; empty when there is no context.
    val existingDocuments=ctx?.let{objectRows(it,"costDocuments")}?:emptyList()
    val taxRule=rememberSaveable{mutableStateOf("INTERNAL_NO_TAX")}
    val weights=rememberSaveable{mutableStateOf("{}")}
    val basisEvidence=rememberSaveable{mutableStateOf("")}
    val comparable=rememberSaveable{mutableStateOf(false)}
    // busy, error and review use plain remember, so recreation clears them and any previewed
    // review must be requested again.
    val busy=remember{mutableStateOf(false)}
    val error=remember{mutableStateOf<String?>(null)}
    val review=remember{mutableStateOf<JSONObject?>(null)}
    val reviewedBody=remember{mutableStateOf("")}
    // Default the payment source to the first available one.
    LaunchedEffect(ctx){if(sourceId.value.isBlank()) sourceId.value=sources.firstOrNull()?.optString("id").orEmpty()}
    // Any edit to the form invalidates the previewed review.
    LaunchedEffect(kind.value,concept.value,amount.value,method.value,note.value,due.value,supplier.value,name.value,phone.value,number.value,date.value,sourceId.value,credit.value,days.value,weights.value,basisEvidence.value,taxRule.value,existingDocument.value,existingLines.value,comparable.value){
        review.value=null
    }
    // Without an invoice the editor is for additional costs; with one it is a reappraisal.
    val titleText=if(invoice==null)"Gastos adicionales · Impulsa" else "Retaseo · Impulsa"
    // The draft counts as active as soon as any amount is typed.
    val draftRequested=amount.value.isNotBlank()
    MobileInventoryModal(title=titleText,onDismiss=onDismiss,busy=busy.value,draftActive=draftRequested,draftEditor={
        draftEditorContent(onDraft,existingDocuments,existingDocument,existingLines,kind,amount,note,key,source,concept,method,invoice,comparable,basisEvidence,weights,due,supplier,name,number,date,taxRule,phone,credit,days,sources,sourceId,onDismiss,onPreview,onSubmit,onRefresh,review,busy,error,reviewedBody)
    },content={
        draftFormContent(this,concept,amount,note,due,existingDocuments,existingDocument,existingLines,
            suppliers,supplier,name,phone,number,date,ctx,taxRule,days,sources,sourceId,method,comparable,
            invoice,draftLines,basisEvidence,kind,busy,credit,weights,review,key)
    })
}

private fun initialKindState(
    source:JSONObject?,
):MutableState<String> =mutableStateOf(when{
    // Any source starts as an operating expense; none starts as ADDITIONAL.
    source!=null->"OPERATING_EXPENSE"
    else->"ADDITIONAL"
})
