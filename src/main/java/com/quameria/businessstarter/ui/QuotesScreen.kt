/*
 * Compose screens for browsing quotes and for the two-step create-then-finalize quote flow, all
 * backed by VenderController. QuotesScreen and the finalize tab of VenderQuoteFlow both reuse
 * QuotesList; picking a row asks the controller to load "detail" for that id. QuotesList keeps its
 * filters and page offset locally and re-queries "quotes" whenever any of them, the context
 * revision or a retry counter changes. Leaving the composer tab goes through an exit callback that
 * the composer registers, so the tab only changes once the composer calls back.
 */
package com.quameria.businessstarter.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quameria.businessstarter.vender.VenderController
import com.quameria.businessstarter.vender.VenderState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Unknown states fall through unchanged, so a state such as "DRAFT" is shown as "DRAFT" rather
 * than blank.
 */
fun quoteStatus(state:String)=mapOf("PENDING" to "Vigente","CONVERTED" to "Facturada","EXPIRED" to "Vencida","CLOSED" to "Cerrada","REPLACED" to "Reemplazada")[state]?:state

@Composable fun QuotesScreen(state:VenderState,c:VenderController,onPlan:()->Unit){
    HeaderContent("Cotizaciones","Busca por número, cliente o DUI. Para crear o finalizar una cotización, entra a Vender.")
    // Non-blank text opens the upgrade prompt; VenderDetail sets it through its callback, and
    // clearing it to "" dismisses the prompt.
    var upgrade by remember { mutableStateOf("") }
    QuotesList(state,c,false,{c.load("detail", mapOf("id" to it))})
    state.detail?.let{VenderDetail(it,state,c,c::dismissDetail,{upgrade=it},{},false)}
    if(upgrade.isNotBlank())VUpgrade(upgrade,{upgrade=""},onPlan)
}

@Composable fun VenderQuoteFlow(
    state:VenderState,c:VenderController,editId:String?,
    onSaved:(String)->Unit,onBack:()->Unit,onExitRequest:((()->Unit)->Unit)?
){
    var tab by rememberSaveable{mutableIntStateOf(0)}
    // Target tab held while the composer decides whether it may be left; it is consumed by the
    // composer's finish callback and cleared when the exit is cancelled.
    var pendingTab by remember { mutableStateOf<Int?>(null) }
    var exitComposer by remember { mutableStateOf<(() -> Unit)?>(null) }
    // Opening a quote for editing forces the Crear tab, even if Finalizar was last selected and
    // restored.
    LaunchedEffect(editId) { if(editId!=null) tab=0 }
    Column(Modifier.fillMaxSize()) {
        TabRow(selectedTabIndex=tab,containerColor=Color.White,contentColor=VWine){
            listOf("Crear","Finalizar").forEachIndexed{i,s->
                Tab(
                    selected=tab==i,
                    onClick={
                        if(i!=tab){
                            // From the composer the tab is not switched here; the target is stored
                            // and the composer's exit hook is asked to finish. If no hook is
                            // registered yet, the click leaves the tab unchanged.
                            if(tab==0){
                                pendingTab=i
                                exitComposer?.invoke()
                            }else tab=i
                        }
                    }
                ){Row(Modifier.padding(vertical=14.dp),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.spacedBy(12.dp)){
                    Surface(
                        shape=CircleShape,
                        color=if(tab==i)VWine else Color.White,
                        border=BorderStroke(1.dp,if(tab==i)VWine else Color(0xFF9095A6))
                    ){
                        Box(Modifier.size(32.dp),contentAlignment=Alignment.Center){
                            Text((i+1).toString(),fontWeight=FontWeight.Bold,color=if(tab==i)Color.White else Color(0xFF7F8494))
                        }
                    }
                    Text(s,fontWeight=FontWeight.SemiBold,color=if(tab==i)VWine else Color(0xFF7F8494),style=MaterialTheme.typography.titleMedium)
                }}
            }
        }
        // Finish callback: a stored target wins (Crear→Finalizar), otherwise the whole flow goes
        // back. Registration stores the composer's exit hook and hands the parent a handler that
        // first clears pendingTab, so a parent-driven exit ends in onBack instead of a tab switch.
        if(tab==0)VenderComposer("QUOTE",state,c,editId,onSaved,{val t=pendingTab;pendingTab=null;if(t!=null)tab=t else onBack()},{exitComposer=it;onExitRequest?.invoke {pendingTab=null;exitComposer?.invoke()}},{pendingTab=null})
        else{DisposableEffect(onBack){onExitRequest?.invoke(onBack);onDispose{}};BackHandler{onBack()};QuotesList(state,c,true,{c.load("detail", mapOf("id" to it))})}
    }
}

@Composable fun QuotesList(state:VenderState,c:VenderController,finalize:Boolean,onSelect:(String)->Unit){
    var search by rememberSaveable{mutableStateOf("")};var bucket by rememberSaveable{mutableStateOf("PENDING")};var status by rememberSaveable{mutableStateOf("ALL")}
    var from by rememberSaveable{mutableStateOf("")};var to by rememberSaveable{mutableStateOf("")};var offset by rememberSaveable{mutableIntStateOf(0)};var sheet by remember{mutableStateOf(false)}
    // Results, loading and error are plain remember, so they are rebuilt by a fresh query after
    // recreation while filters and offset survive.
    var data by remember{mutableStateOf<JSONObject?>(null)};var loading by remember{mutableStateOf(false)};var error by remember{mutableStateOf<String?>(null)};var retry by remember{mutableIntStateOf(0)}
    val clipboard=LocalClipboardManager.current
    // Saved snapshot of the filters, joined with a NUL separator so adjacent values cannot merge
    // into the same key.
    var filters by rememberSaveable{mutableStateOf(listOf(search,bucket,status,from,to).joinToString("\u0000"))}
    // Resets paging only on a real filter change: after state restoration the key matches the
    // saved snapshot and the saved offset is kept.
    LaunchedEffect(search,bucket,status,from,to){val k=listOf(search,bucket,status,from,to).joinToString("\u0000");if(k!=filters){filters=k;offset=0}}
    // Any key change cancels the running query and starts over, so the 250 ms delay debounces
    // typing. A filter change also resets offset, which restarts this effect once more. While
    // searching, bucket is sent as ALL so matches come from both lists. Cancellation is rethrown
    // so it is not shown as an error.
    LaunchedEffect(search,bucket,status,from,to,offset,state.context?.optLong("revision"),retry){loading=true;error=null;try{delay(250);data=c.query("quotes", mapOf("search" to search.trim(),"bucket" to if(search.isBlank())bucket else "ALL","state" to status,"from" to from,"to" to to,"offset" to offset.toString()))}catch(e:CancellationException){throw e}catch(e:Exception){error=e.message?:e.toString()}finally{loading=false}}
    Column(Modifier.fillMaxSize().background(Color(0xFFF8F9FA)).padding(horizontal=16.dp)){
        if(finalize)Text("Busca la cotización para facturarla, cerrarla o reemplazarla.",Modifier.padding(vertical=12.dp),color=VInk,style=MaterialTheme.typography.bodyMedium)
        OutlinedTextField(search,{search=it},Modifier.fillMaxWidth().padding(vertical=8.dp),placeholder={Text("Buscar por número, cliente o DUI")},leadingIcon={Icon(Icons.Default.Search,null)},trailingIcon={IconButton({sheet=true}){Icon(Icons.Default.FilterList,"Filtrar")}},singleLine=true,shape=RoundedCornerShape(20.dp))
        Row(horizontalArrangement=Arrangement.spacedBy(8.dp),verticalAlignment=Alignment.Top){listOf("PENDING" to "Pendientes","FINALIZED" to "Finalizadas").forEach{(key,label)->
            FilterChip(bucket==key,{bucket=key;status="ALL";search=""},{Text("$label (${data?.optInt(if(key=="PENDING")"pending"else"finalized")?:0})")},modifier=Modifier.weight(1f))
        }}
        if(loading)LinearProgressIndicator(Modifier.fillMaxWidth())
        // Bumping retry is only a new effect key, which re-runs the query with the same filters.
        error?.let{Text(it,color=VWine);TextButton({retry++}){Text("Reintentar")}}
        val list=data?.optJSONArray("items").objects()
        LazyColumn(Modifier.weight(1f),contentPadding=PaddingValues(vertical=12.dp),verticalArrangement=Arrangement.spacedBy(10.dp)){
            if(list.isEmpty()&&!loading&&error==null)item{Text("No hay cotizaciones en esta lista.",color=Color(0xFF7F8494))}
            // Rows are keyed by quote id so list state follows each quote across reloads.
            items(list,{it.getString("id")}){q->
                Surface(shape=RoundedCornerShape(14.dp),color=Color.White,border=BorderStroke(1.dp,Color(0xFFD8DCE8))){Column(Modifier.fillMaxWidth().padding(14.dp),verticalArrangement=Arrangement.spacedBy(8.dp)){
                    Row(verticalAlignment=Alignment.CenterVertically){Text(q.getString("displayNumber"),fontWeight=FontWeight.Bold,modifier=Modifier.weight(1f));IconButton({clipboard.setText(AnnotatedString(q.getString("displayNumber")))}){Icon(Icons.Default.ContentCopy,"Copiar")}}
                    Text(quoteStatus(q.getString("state")),color=VInk)
                    Text(q.optString("date"),color=Color(0xFF7F8494));Text(q.optString("clientName"),fontWeight=FontWeight.Medium)
                    Text(q.optString("documentNumber")+" · "+q.optString("phone"),color=Color(0xFF7F8494),style=MaterialTheme.typography.bodySmall)
                    Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically){Text("$${q.optString("total")}",fontWeight=FontWeight.Bold,modifier=Modifier.weight(1f));Button({onSelect(q.getString("id"))},enabled=!loading){Text("Revisar")}}
                }}
            }
            // Pages are 10 items: offset 20 shows page 3. Siguiente is enabled only when a
            // response exists and its nextOffset is not null.
            item{Row(verticalAlignment=Alignment.CenterVertically){TextButton({offset-=10},enabled=offset>0&&!loading){Text("Anterior")};Text("${offset/10+1}",Modifier.weight(1f),textAlign=TextAlign.Center);TextButton({offset+=10},enabled=data?.isNull("nextOffset")==false&&!loading){Text("Siguiente")}}}
        }
        if(sheet)VSheet("Filtrar cotizaciones",{sheet=false}){
            DateInput("Desde",from,{from=it});DateInput("Hasta",to,{to=it})
            // Picking a status also moves the bucket: PENDING selects Pendientes, ALL keeps the
            // current list, and any other state, e.g. EXPIRED, selects Finalizadas.
            SimpleDropdown("Estado",status,listOf("ALL","PENDING","CONVERTED","EXPIRED","CLOSED","REPLACED"),{if(it=="ALL")"Todos"else quoteStatus(it)}){status=it;bucket=if(it=="PENDING")"PENDING"else if(it=="ALL")bucket else"FINALIZED"}
            // Limpiar resets dates and status but leaves the list and search; Aplicar only closes
            // the sheet because every filter already took effect as it was edited.
            Row(horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.Top){TextButton({from="";to="";status="ALL"}){Text("Limpiar")};Spacer(Modifier.weight(1f));Button({sheet=false},colors=ButtonDefaults.buttonColors(containerColor=VWine)){Text("Aplicar")}}
        }
    }
}
