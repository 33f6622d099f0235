package com.quameria.businessstarter.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ActivityContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import cloudstandin.StandIn
import cloudstandin.setPlan
import com.quameria.businessstarter.BusinessStarterApplication
import com.quameria.businessstarter.MainActivity
import com.quameria.businessstarter.billing.signedInOwner
import com.quameria.businessstarter.data.AppContainer
import com.quameria.businessstarter.finance.FinanceController
import com.quameria.businessstarter.food.AndroidFoodPendingStore
import com.quameria.businessstarter.legal.LegalComplianceController
import com.quameria.businessstarter.organization.BranchContextController
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.TextStyle
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

// Purchases and finance from MainActivity as the launcher starts it, for an owner already signed in (a retail business
// on a paid plan set by the test's own StandIn.setPlan), against the stand-in. MoneyInput takes digits as cents.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FinanceJobsRobolectricTest {
    private val app = ApplicationProvider.getApplicationContext<BusinessStarterApplication>()
    private val store = signedInOwner()

    init { StandIn.setPlan(store.current()!!.workspace!!.id, "IMPULSA", capabilities = listOf("procurement.basic", "accounting.summary")) }

    private fun test(block: suspend ComposeUiTest.() -> Unit) = runComposeUiTest(EmptyCoroutineContext, EmptyCoroutineContext, 4.minutes, block)

    /** Starts the app as the launcher does (no permission introduction, no animations), for an owner who accepted the terms: home shows. */
    private fun ComposeUiTest.launch(): ActivityController<MainActivity> {
        runBlocking {
            val legal = LegalComplianceController(store, this).apply { bind(store.current()!!.id) }
            withTimeout(20_000) { legal.state.first { it.checked && !it.loading } }
            CompletableDeferred<Boolean>().also { done -> legal.accept { done.complete(it) } }.await()
        }
        app.getSharedPreferences("quameria_permission_intro_56", 0).edit().putBoolean("completed", true).commit()
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        ActivityContent.attach = { content -> setContent(content) }
        // The app's process starts with the saved session, as on a device: its container binds to the workspace.
        app.container = AppContainer(app)
        return Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
            .also { shows("Actividad reciente") }
    }

    @After
    fun detach() { ActivityContent.attach = null }

    private fun ComposeUiTest.shows(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 60_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    // Scrolled to first where a scrolling container holds it (sheets and dialogs have none).
    private fun SemanticsNodeInteraction.shown() = apply { runCatching { performScrollTo() } }

    // Waits for what loads behind the tap (a list, a detail) before tapping.
    private fun ComposeUiTest.tap(text: String): SemanticsNodeInteraction {
        waitUntil(timeoutMillis = 60_000) { onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        return onNode(hasText(text) and hasClickAction()).shown().performClick()
    }

    private fun ComposeUiTest.field(label: String, text: String) = onNode(hasSetTextAction() and hasText(label)).shown().performTextInput(text)

    /** Backs out of where the test is (the bottom bar is locked while a back is offered), then Más and its [entry]. */
    private fun ComposeUiTest.more(entry: String) {
        repeat(4) { if (onAllNodesWithContentDescription("Atrás").fetchSemanticsNodes().isNotEmpty()) onNodeWithContentDescription("Atrás").performClick() }
        if (onAllNodes(hasText("Ventas y clientes")).fetchSemanticsNodes().isEmpty()) tap("Más")
        shows("Ventas y clientes")
        tap(entry)
    }

    private fun ComposeUiTest.pick(dropdown: Int, option: String) {
        onAllNodesWithContentDescription("Elegir")[dropdown].shown().performClick()
        onAllNodes(hasText(option) and hasClickAction()).onLast().performClick()
    }

    private fun ComposeUiTest.settle() = waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Confirmar") and hasClickAction()).fetchSemanticsNodes().isEmpty() }

    /** On Caja: the sheet's [menu] entry ("Agregar efectivo", "Registrar gasto") with an amount in cents. */
    private fun ComposeUiTest.record(menu: String, cents: String, description: String) {
        onNodeWithText("Registrar").shown().performClick()
        onNodeWithText(menu).performClick()
        field("Monto", cents)
        field("Descripción", description)
        onAllNodesWithText("Registrar").onLast().performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Monto")).fetchSemanticsNodes().isEmpty() }
    }

    /** A petty-fund action ("Crear fondo", "Gasto", "Reponer", "Liquidar") through its sheet. */
    private fun ComposeUiTest.treasury(action: String, cents: String? = null, name: String? = null) {
        tap(action)
        name?.let { field("Nombre", it) }
        cents?.let { field("Monto", it) }
        onNode(hasText("Confirmar") and hasClickAction()).performClick()
        settle()
    }

    private fun api(method: String, path: String, body: JSONObject? = null) = runBlocking { store.operationsRequest(method, path, body) }

    /** A finance command as the app sends it, in the matrix's book or [branch]'s. */
    private fun finance(kind: String, payload: JSONObject, branch: String? = null) = api("POST", "/v1/finance/command", JSONObject()
        .put("operation_id", UUID.randomUUID().toString()).put("kind", kind).put("payload", payload).apply { branch?.let { put("branch_id", it) } })

    /** Centro, a second branch, holding $40 of the $100 given to the matrix: sent from Matriz's Caja general and received there. Answers its id. */
    private fun centro(): String {
        val branches = api("POST", "/v1/mobile/organization/branches", JSONObject().put("name", "Centro").put("address", "Calle 1")).getJSONArray("branches")
        val id = (0 until branches.length()).map { branches.getJSONObject(it) }.single { it.getString("name") == "Centro" }.getString("id")
        finance("finance.movement", JSONObject().put("type", "IN").put("boxId", "GENERAL").put("amountCents", 10_000).put("description", "Aporte"))
        val transfer = finance("finance.branch.send", JSONObject().put("amountCents", 4_000).put("destinationBranchId", id)).getString("result_id")
        finance("finance.branch.receive", JSONObject().put("id", transfer), id)
        return id
    }

    /** A stock item of the shared inventory (Mi stock), made through the app's own inventory call. */
    private fun item(name: String) = api("POST", "/v1/inventory/items", JSONObject().put("name", name).put("type", "MERCHANDISE").put("unit", "unidad")).getString("id")

    private fun onHand(item: String) = api("GET", "/v1/inventory/items/$item").getJSONObject("totals").getString("on_hand")

    /** A purchase through Nueva compra; with [price], the review's sale price of the item is changed to it (digits as cents). */
    private fun ComposeUiTest.purchase(supplier: String?, number: String, item: String, quantity: String, cost: String, price: String? = null) {
        shows("Nueva compra")
        tap("Nueva compra")
        tap("Siguiente")
        if (supplier == null) field("Nombre del proveedor", "Distribuidora Sol") else pick(0, supplier)
        field("Número de comprobante", number)
        if (supplier != null) tap("Crédito")
        tap("Agregar artículo")
        // Dropdowns: supplier, payment source (cash only), warehouse, then the line's article.
        pick(if (supplier == null) 3 else 2, item)
        onNode(hasSetTextAction() and hasText("Cantidad")).shown().performTextReplacement(quantity)
        field("Costo unitario", cost)
        tap("Revisar compra")
        shows("Registrar compra")
        price?.let {
            onNode(isToggleable()).shown().performClick()
            onNode(hasSetTextAction() and hasText("Nuevo precio de venta")).shown().performTextReplacement(it)
        }
        tap("Registrar compra")
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Registrar compra")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun inventoryPurchasesOfStockItemsRaiseTheStockAndShowTheirDetail() = test {
        val nails = item("Clavos")
        launch()
        // The credit purchase's supplier, made on the spot in Proveedores.
        more("Proveedores")
        tap("Crear proveedor")
        field("Nombre comercial *", "Ferretería Norte")
        field("Identificación fiscal *", "0614-010190-101-1")
        field("Persona de contacto *", "Marta")
        field("Teléfono *", "7777-0000")
        tap("Guardar proveedor")
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Guardar proveedor")).fetchSemanticsNodes().isEmpty() }
        more("Compras")
        purchase(null, "F-100", "Clavos", "5", "150")
        purchase("Ferretería Norte", "F-101", "Clavos", "2", "400")
        assertEquals("7.000", onHand(nails))
        // Newest first: the credit purchase, then the cash one.
        shows("F-100")
        onAllNodesWithText("Ver detalle")[1].shown().performClick()
        listOf("Distribuidora Sol", "Clavos", "$7.50", "Pagada", "Gestionar costos").forEach { shows(it) }
        onAllNodesWithContentDescription("Cerrar").onLast().performClick()
        onAllNodesWithText("Ver detalle")[0].shown().performClick()
        listOf("Ferretería Norte", "$8.00", "Por pagar").forEach { shows(it) }
    }

    @Test
    fun anItemBoughtWithASalePriceSetInTheReviewIsSoldAtThatPrice() = test {
        val soap = item("Jabón")
        launch()
        more("Compras")
        purchase(null, "F-9", "Jabón", "5", "100", price = "250")
        onNodeWithContentDescription("Atrás").performClick()
        go("Ventas")
        openShift("0")
        onNodeWithTag("vender-plus-$soap").performClick()
        shows("Cobrar $2.50")
        onNodeWithTag("vender.submit").performClick()
        shows("Venta registrada")
        assertEquals("4.000", onHand(soap))
    }

    @Test
    fun aRetaseoOfAPurchaseIsAppliedAndListed() = test {
        val nails = item("Clavos")
        launch()
        more("Compras")
        purchase(null, "F-7", "Clavos", "10", "100")
        onNodeWithText("Ver detalle").shown().performClick()
        tap("Gestionar costos")
        tap("Agregar cargo de adquisición")
        tap("Tengo comprobante")
        field("Importe neto del cargo", "500")
        field("Descripción y evidencia", "Flete de la compra F-7")
        field("Nombre real del proveedor", "Transportes Ruta")
        field("Número de comprobante del cargo", "T-1")
        tap("Revisar distribución")
        shows("Confirmar ajuste de costo")
        tap("Confirmar ajuste de costo")
        waitUntil(timeoutMillis = 30_000) { api("GET", "/v1/inventory/items/$nails").getJSONObject("item").getString("cost") == "1.50" }
        tap("Volver a la compra")
        onAllNodesWithContentDescription("Cerrar").onLast().performClick()
        more("Retaseos")
        tap("Costos y retaseos")
        shows("Gastos asignados")
        shows("$5.00")
    }

    @Test
    fun pettyCashSpendsIsReplenishedAndLiquidated() = test {
        launch()
        tap("Caja")
        record("Agregar efectivo", "10000", "Aporte inicial")
        treasury("Crear fondo", "2000", "Caja chica oficina")
        treasury("Gasto", "500")
        shows("$15.00")
        treasury("Reponer", "500")
        shows("$20.00")
        treasury("Liquidar")
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Caja chica oficina")).fetchSemanticsNodes().isEmpty() }
        onNodeWithText("Efectivo en bóveda").shown().performClick()
        // $100 in, $20 to the fund, $5 to refill it, the fund's $20 back at liquidation.
        shows("$95.00")
    }

    @Test
    fun financeAndExpensesCountTheSameExpenses() = test {
        launch()
        tap("Caja")
        record("Agregar efectivo", "10000", "Aporte inicial")
        record("Registrar gasto", "3000", "Papelería")
        treasury("Crear fondo", "2000", "Caja chica oficina")
        more("Finanzas")
        // Income $100, expenses $30 (the fund is money moved, not spent), result $70.
        shows("$30.00")
        shows("+$70.00")
        more("Gastos")
        shows("Total de gastos")
        shows("$30.00")
    }

    @Test
    fun theLedgerListsWhatWasRecorded() = test {
        item("Clavos")
        launch()
        tap("Caja")
        record("Agregar efectivo", "10000", "Aporte inicial")
        record("Registrar gasto", "3000", "Papelería")
        more("Compras")
        purchase(null, "F-9", "Clavos", "1", "250")
        more("Libro contable")
        shows("Movimientos económicos")
        // A pull refreshes the workspace's replica, where the ledger rows are.
        waitUntil(timeoutMillis = 60_000) {
            if (onAllNodes(hasText("Papelería", substring = true)).fetchSemanticsNodes().isEmpty()) onRoot().performTouchInput { swipeDown() }
            onAllNodes(hasText("Papelería", substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
        listOf("Gasto", "Compra", "F-9 · Distribuidora Sol", "Aporte inicial").forEach { shows(it, substring = true) }
    }

    @Test
    fun anotherMonthIsExported() = test {
        val activity = launch()
        more("Finanzas")
        tap("Exportar reporte")
        tap("Elegir otro mes · Excel")
        // The month before this one (November while this runs in December).
        val month = YearMonth.now().minusMonths(1)
        pick(0, month.year.toString())
        pick(1, month.month.getDisplayName(TextStyle.FULL, Locale("es", "SV")))
        tap("Generar Excel del mes seleccionado")
        var chooser: Intent? = null
        waitUntil(timeoutMillis = 30_000) { chooser = shadowOf(activity.get()).nextStartedActivity ?: shadowOf(app).nextStartedActivity; chooser != null }
        @Suppress("DEPRECATION")
        val uri = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(uri.toString(), uri.toString().endsWith("finanzas_RANGE_${month.atDay(1)}_${month.atEndOfMonth()}.xlsx"))
    }

    @Test
    fun backFromFlowAnalysisAndAssetsReturnsToFinanceThenMore() = test {
        val activity = launch()
        more("Finanzas")
        listOf("Análisis de flujo" to "Por motivo", "Activos fijos" to "Aún no registras activos fijos.").forEach { (entry, detail) ->
            tap(entry)
            shows(detail)
            onNodeWithContentDescription("Atrás").performClick()
            shows("Pasarelas y comisiones")
        }
        @Suppress("DEPRECATION") activity.get().onBackPressed()
        shows("Ventas y clientes")
    }

    @Test
    fun cashIsSentToAnotherBranchAndReceivedThere() = test {
        // The cash screen over the owner's finance, as the app builds it; the second branch made with the branch controller.
        val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        val scope = CoroutineScope(SupervisorJob() + main)
        fun <T> onMain(block: ((Result<T>) -> Unit) -> Unit) = runBlocking {
            CompletableDeferred<Result<T>>().also { done -> withContext(main) { block { done.complete(it) } } }.await().getOrThrow()
        }
        val branches = BranchContextController(store, scope)
        runBlocking(main) { branches.bind() }
        waitUntil(timeoutMillis = 20_000) { branches.state.value.context != null }
        onMain<Unit> { branches.createBranch("Centro", "Calle 1", it) }
        val finance = FinanceController(store, scope, AndroidFoodPendingStore(app))
        runBlocking(main) { finance.bind() }
        setContent {
            val state by finance.state.collectAsState()
            CompositionLocalProvider(LocalContext provides app) { CashFlowScreen(state, finance, {}, {}, {}) }
        }
        shows("Efectivo en bóveda")
        record("Agregar efectivo", "10000", "Aporte inicial")
        tap("Enviar a sucursal")
        field("Monto que se enviará", "4000")
        tap("Enviar dinero")
        shows("Enviada a Centro")
        // The owner moves to Centro (the branch picker's switch), where the transfer waits to be received.
        onMain<Unit> { branches.switchBranch(branches.state.value.context!!.branches.single { it.name == "Centro" }.id, it) }
        runBlocking(main) { finance.bind() }
        shows("Recibida desde Matriz")
        tap("Confirmar recepción en caja general")
        tap("Confirmar")
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Pendiente de confirmar")).fetchSemanticsNodes().isEmpty() }
        assertEquals("RECEIVED", finance.state.value.context!!.getJSONArray("branchTransfers").getJSONObject(0).getString("status"))
        // Centro's Caja general holds the $40; the matrix's keeps the $60 it did not send.
        fun vault() = finance.state.value.context?.optJSONObject("treasury")?.optLong("vaultCents")
        waitUntil(timeoutMillis = 30_000) { vault() == 4_000L }
        onMain<Unit> { branches.switchBranch(branches.state.value.context!!.branches.single { it.name == "Matriz" }.id, it) }
        runBlocking(main) { finance.bind() }
        waitUntil(timeoutMillis = 30_000) { vault() == 6_000L }
    }

    @Test
    fun aCancelledBranchTransferIsNoIncome() = test {
        api("POST", "/v1/mobile/organization/branches", JSONObject().put("name", "Centro").put("address", "Calle 1"))
        launch()
        tap("Caja")
        record("Agregar efectivo", "10000", "Aporte inicial")
        tap("Enviar a sucursal")
        field("Monto que se enviará", "4000")
        tap("Enviar dinero")
        // The pending transfer is listed below the branch notice and the petty funds: Caja's list scrolls to it.
        waitUntil(timeoutMillis = 60_000) { runCatching { onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Cancelar y devolver a origen")) }.isSuccess }
        tap("Cancelar y devolver a origen")
        tap("Confirmar")
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Pendiente de confirmar")).fetchSemanticsNodes().isEmpty() }
        more("Finanzas")
        // The result is the $100 contributed: the cash returned is no income.
        shows("+$100.00")
    }

    /** Starts the app and pulls the home down, which reads the branches (the branch picker's switches need them). */
    private fun ComposeUiTest.launchWithBranches() = ViewModelProvider.create(launch().get())[BusinessStarterViewModel::class].also { vm ->
        vm.refreshWorkspace()
        waitUntil(timeoutMillis = 60_000) { vm.branches.state.value.context != null }
    }

    @Test
    fun aShiftAtABranchRunsOnTheCashItReceivedAndItsSalesStayThere() = test {
        val soap = stockItem(::api, "Jabón", 10, 1_000)
        val towel = stockItem(::api, "Toalla", 5, 450)
        val centro = centro()
        val vm = launchWithBranches()
        // The owner moves to Centro; its home names both sides of the transfer it received.
        vm.branches.switchBranch(centro)
        shows("Caja general · Matriz → Caja general · Centro", substring = true)
        go("Ventas")
        waitUntil(timeoutMillis = 60_000) { onAllNodesWithTag("vender.shift.open").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("vender.shift.open").performClick()
        shows("Disponible: $40.00")
        onNodeWithTag("shift.opening").performTextInput("5000")
        shows("El efectivo de bóveda no cubre este fondo.")
        onNodeWithTag("shift.opening").performTextReplacement("2000")
        onNodeWithTag("shift.confirm").performScrollTo().performClick()
        shows("Caja abierta")
        sell(soap)
        sell(towel, payment = "Tarjeta")
        // $20 of fund and $10 of cash sale, counted at the close: the cash goes back to Centro's vault, $40 - $20 + $30.
        onNodeWithTag("vender.shift.close").performClick()
        onNodeWithTag("shift.counted").performTextInput("3000")
        onNodeWithTag("shift.confirm").performScrollTo().performClick()
        shows("Caja cerrada")
        go("Inicio")
        // Today's sales at Centro: both.
        tap(LocalDate.now(HomeZone).dayOfMonth.toString())
        shows("$14.50")
        waitUntil(timeoutMillis = 30_000) { vm.finance.state.value.context?.optJSONObject("treasury")?.optLong("vaultCents") == 5_000L }
        // The matrix keeps the $60 it did not send, and no sales.
        val matrix = vm.branches.state.value.context!!.branches.single { it.matrix }.id
        assertEquals(6_000L, api("GET", "/v1/finance/context?reportScope=$matrix").getJSONObject("treasury").getLong("vaultCents"))
        assertEquals(0L, api("GET", "/v1/finance/weekly-activity?month=${YearMonth.now(HomeZone)}&reportScope=$matrix").getJSONObject("weeklyActivity").getLong("salesCents"))
    }

    @Test
    fun reopenedAtABranchTheAppWorksOnItsBooksAtOnce() = test {
        val soap = stockItem(::api, "Jabón", 10, 1_000)
        val centro = centro()
        // An earlier session left the owner at Centro with a $10 shift open; the app starts again with the saved session alone.
        api("POST", "/v1/mobile/organization/context", JSONObject().put("branchId", centro))
        api("POST", "/v1/vender/command", JSONObject().put("operation_id", UUID.randomUUID().toString()).put("kind", "shift.open")
            .put("payload", JSONObject().put("openingCents", 1_000)).put("branch_id", centro))
        launch()
        // At once: before the polling's third tick (90 s of the app's clock) reads the branches.
        shows("Sucursal Centro")
        assertTrue(mainClock.currentTime < 90_000)
        go("Ventas")
        shows("Caja abierta")
        sell(soap)
        tap("Caja")
        shows("$30.00")
        // The sale is in Centro's shift; the matrix has none open.
        assertEquals(1_000L, api("GET", "/v1/vender/context?branchId=$centro").getJSONObject("shift").getLong("salesCents"))
        assertTrue(api("GET", "/v1/vender/context").isNull("shift"))
    }

    @Test
    fun atMatrizConsolidadoAddsUpEveryBranchAndAChosenBranchShowsItsOwn() = test {
        val centro = centro()
        // A sale booked at each: $10.00 at Matriz, $7.50 at Centro.
        listOf(1_000 to null, 750 to centro).forEach { (cents, branch) ->
            finance("finance.movement", JSONObject().put("type", "IN").put("boxId", "GENERAL").put("amountCents", cents).put("category", "SALES").put("description", "Venta"), branch)
        }
        val vm = launchWithBranches()
        // Reports for all branches: today's sales of both, and Matriz's $70.00 with Centro's $47.50 of cash.
        vm.branches.switchReport("ALL")
        // The home's week reloads for the new scope (its days are gone while it loads) before a day is tapped.
        waitUntil(timeoutMillis = 60_000) { vm.finance.state.value.context?.optJSONObject("scope")?.optString("reportScope") == "ALL" }
        waitForIdle()
        tap(LocalDate.now(HomeZone).dayOfMonth.toString())
        shows("$17.50")
        tap("Cerrar")
        tap("Caja")
        shows("$117.50")
        // A cash-in at the matrix: Caja stays consolidated, the $5.00 included.
        fun vault() = vm.finance.state.value.context?.optJSONObject("treasury")?.optLong("vaultCents")
        record("Agregar efectivo", "500", "Aporte")
        waitUntil(timeoutMillis = 30_000) { vault() != 11_750L }
        assertEquals(12_250L, vault())
        // Centro chosen: its own cash and result.
        vm.branches.switchReport(centro)
        shows("$47.50")
        more("Finanzas")
        shows("+$7.50")
    }
}
