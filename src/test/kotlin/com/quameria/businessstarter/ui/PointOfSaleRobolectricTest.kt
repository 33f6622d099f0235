/*
 * Runs point-of-sale flows through BusinessStarterRoot under Robolectric, each test starting from
 * ownerWorkspace on its own AppContainer with a retail workspace. Items, funds and customers are
 * set up with direct operations requests through call. The screen is driven with go, openShift,
 * sell and tap. Results are checked on screen, through onHand, or in the point-of-sale book read
 * from Cloud.workspaces. Shift amounts are typed as digits read as cents, so "5000" is $50.00.
 */
package com.quameria.businessstarter.ui

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlin.time.Duration.Companion.minutes
import kotlin.coroutines.EmptyCoroutineContext
import androidx.test.core.app.ApplicationProvider
import cloudstandin.Cloud
import cloudstandin.VenderRoutes
import com.quameria.businessstarter.data.AppContainer
import java.time.LocalDate
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The point of sale of a new retail business, from the root as MainActivity hosts it, against the stand-in.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class PointOfSaleRobolectricTest {
    /**
     * Gives each test a 4-minute timeout, with both coroutine contexts empty.
     */
    private fun test(block: suspend ComposeUiTest.() -> Unit) = runComposeUiTest(EmptyCoroutineContext, EmptyCoroutineContext, 4.minutes, block)
    /**
     * Built on first use from the application context. JUnit makes a new instance per test, so
     * each test gets its own container.
     */
    private val container by lazy { AppContainer(ApplicationProvider.getApplicationContext<Application>()) }
    /**
     * Captured when the instance is built, before any test changes the default zone, and restored
     * after each test.
     */
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    /**
     * Sends an operations request as the logged-in account and blocks until its JSON answer
     * arrives.
     */
    private fun call(method: String, path: String, body: JSONObject? = null) = runBlocking { container.accountStore.operationsRequest(method, path, body) }

    /**
     * Creates a merchandise item with units in stock and a sale price of cents, and returns its
     * id.
     */
    private fun item(name: String, units: Int, cents: Long) = stockItem(::call, name, units, cents)

    /** The stand-in's point-of-sale book of [vm]'s workspace (its matrix). */
    private fun book(vm: BusinessStarterViewModel) = VenderRoutes.book(Cloud.workspaces.getValue(vm.state.value.account!!.workspace!!.id), null)

    /**
     * The on-hand quantity as the server formats it, with three decimals, for example "8.000".
     */
    private fun onHand(id: String) = call("GET", "/v1/inventory/items/$id").getJSONObject("totals").getString("on_hand")

    /**
     * Waits for a clickable node with the text, then clicks the first of them, since several can
     * match.
     */
    private fun ComposeUiTest.tap(text: String) {
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    }

    @Test
    fun catalogItemsAreSoldAndLeaveTheStock() = test {
        ownerWorkspace(container)
        val soap = item("Jabón", 10, 125)
        val towel = item("Toalla", 5, 450)
        go("Ventas")
        openShift("0")
        awaitText("Jabón")
        sell(soap, soap, towel)
        assertEquals("8.000", onHand(soap))
        assertEquals("4.000", onHand(towel))
    }

    @Test
    fun shiftOpensWithAFundFromTheVaultAndItsCashSalesReachFinance() = test {
        val vm = ownerWorkspace(container)
        val soap = item("Jabón", 10, 125)
        val towel = item("Toalla", 5, 450)
        // Puts 10_000 cents into the GENERAL box, so the shift fund can be drawn from it.
        call("POST", "/v1/finance/command", JSONObject().put("operation_id", UUID.randomUUID().toString()).put("kind", "finance.movement")
            .put("payload", JSONObject().put("type", "IN").put("boxId", "GENERAL").put("amountCents", 10_000).put("description", "Aporte")))
        go("Ventas")
        openShift("5000")
        sell(soap, soap)
        sell(towel, payment = "Tarjeta")
        // Expected cash counts only cash sales: the $50.00 fund plus 2 × $1.25 of soap gives
        // $52.50. The $4.50 card sale is left out.
        awaitText("Efectivo esperado $52.50")
        go("Inicio")
        awaitText("+ $2.50")
        go("Caja")
        awaitText("Turno abierto")
        onNodeWithContentDescription("Atrás").performClick()
        go("Ventas")
        awaitText("Caja abierta")
        // Closed with the expected cash counted: the fund and the cash sale go back to Caja general.
        onNodeWithTag("vender.shift.close").performClick()
        onNodeWithTag("shift.counted").performTextInput("5250")
        onNodeWithTag("shift.confirm").performScrollTo().performClick()
        awaitText("Caja cerrada")
        // The vault ends at 10_000 − 5_000 for the fund + 5_250 counted = 10_250 cents.
        waitUntil(timeoutMillis = 30_000) { vm.vender.state.value.context?.optJSONObject("treasuryOpen")?.optLong("vaultAvailableCents") == 10_250L }
    }

    @Test
    fun todaysCashSaleCardSaleAndExpenseShowInTodaysBarWithTheDeviceADayAhead() = test {
        // The JVM's zone a day ahead of El Salvador's (restored after the test).
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"))
        ownerWorkspace(container)
        val soap = item("Jabón", 10, 125)
        val towel = item("Toalla", 5, 450)
        go("Ventas")
        openShift("0")
        sell(soap)
        sell(towel, payment = "Tarjeta")
        // An expense from the sales box as Caja sends it: without a date, the book dates it.
        call("POST", "/v1/finance/command", JSONObject().put("operation_id", UUID.randomUUID().toString()).put("kind", "finance.movement")
            .put("payload", JSONObject().put("type", "OUT").put("boxId", "POS1").put("amountCents", 115).put("description", "Bolsas")))
        go("Inicio")
        // Clicks the first clickable node showing today's day of the month in HomeZone.
        tap(LocalDate.now(HomeZone).dayOfMonth.toString())
        awaitText("$5.75")
        awaitText("$1.15")
    }

    @Test
    fun aShiftClosedShortLeavesTheSalesBoxAtWhatWasRetained() = test {
        ownerWorkspace(container)
        val soap = item("Jabón", 10, 125)
        go("Ventas")
        openShift("0")
        sell(soap)
        // $1.25 expected, $1.00 counted, nothing retained.
        onNodeWithTag("vender.shift.close").performClick()
        onNodeWithTag("shift.counted").performTextInput("100")
        onNodeWithTag("shift.note").performTextInput("Faltó cambio")
        // Below the partly opened sheet's edge: clicked through its semantics.
        onNodeWithTag("shift.adjustment").performSemanticsAction(SemanticsActions.OnClick)
        onNodeWithTag("shift.confirm").performScrollTo().performClick()
        awaitText("Caja cerrada")
        go("Caja")
        // Waits for a single node that holds both the box name and $0.00.
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText("Caja de ventas") and hasText("$0.00")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun theHomeNamesBothBoxesOfTheOpeningFund() = test {
        ownerWorkspace(container)
        call("POST", "/v1/finance/command", JSONObject().put("operation_id", UUID.randomUUID().toString()).put("kind", "finance.movement")
            .put("payload", JSONObject().put("type", "IN").put("boxId", "GENERAL").put("amountCents", 10_000).put("description", "Aporte")))
        go("Ventas")
        openShift("5000")
        go("Inicio")
        awaitText("Caja general → Caja de ventas", substring = true)
    }

    @Test
    fun yesterdaysOpenShiftSendsTheAdminWhereItIsClosed() = test {
        val vm = ownerWorkspace(container)
        go("Ventas")
        openShift("0")
        // The day has passed: the stand-in's shift was opened on El Salvador's yesterday.
        book(vm).shifts.values.single()
            .put("operatingDay", LocalDate.now(VenderRoutes.zone).minusDays(1).toString())
        go("Inicio")
        // Refreshes the vender state, so the view model reads the changed shift.
        vm.vender.refresh()
        awaitText("La caja anterior sigue abierta")
        onNodeWithText("Cerrar caja").performClick()
        awaitText("Este turno es de un día anterior: ciérralo antes de seguir vendiendo.")
        onNodeWithTag("vender.shift.close").performClick()
        onNodeWithTag("shift.counted").performTextInput("0")
        onNodeWithTag("shift.confirm").performScrollTo().performClick()
        awaitText("Caja cerrada")
        go("Inicio")
        // waitForIdle lets Inicio settle before the banner nodes are counted.
        waitForIdle()
        assertEquals(0, onAllNodesWithText("La caja anterior sigue abierta").fetchSemanticsNodes().size)
    }

    @Test
    fun chargedOrderIsPaid() = test {
        ownerWorkspace(container)
        val soap = item("Jabón", 10, 125)
        go("Ventas")
        openShift("0")
        tap("Pedido")
        onNodeWithTag("vender-plus-$soap").performClick()
        onNodeWithTag("vender.submit").performClick()
        tap("Pedidos")
        awaitText("Por cobrar")
        tap("Cobrar")
        onNodeWithText("Cobrar $1.25").performClick()
        awaitText("Venta registrada")
        tap("Pedidos")
        tap("Todos")
        awaitText("Pagado")
    }

    @Test
    fun customerOfClientesIsPickedInAQuoteAndOneMadeThereIsInClientes() = test {
        ownerWorkspace(container)
        call("POST", "/v1/mobile/customers/express", JSONObject().put("legal_name", "Marta Ríos").put("person_type", "NATURAL")
            .put("contacts", JSONArray().put(JSONObject().put("name", "Marta Ríos").put("phone", "7123-4567"))))
        call("POST", "/v1/vender/command", JSONObject().put("operation_id", UUID.randomUUID().toString()).put("kind", "customer.create")
            .put("payload", JSONObject().put("name", "Luis Gómez").put("phone", "7000-1111")))
        go("Ventas")
        tap("Cotización")
        onNodeWithText("Buscar cliente por nombre, teléfono o DUI").performTextInput("Marta")
        awaitText("Tel. 7123-4567")
        tap("Marta Ríos")
        awaitText("Cliente: Marta Ríos")
        tap("Cambiar")
        tap("Clientes")
        awaitText("Luis Gómez")
    }

    @Test
    fun creditSaleLeavesABalanceThatAPaymentLowers() = test {
        val vm = ownerWorkspace(container)
        val soap = item("Jabón", 10, 125)
        call("POST", "/v1/mobile/customers/registration", JSONObject()
            .put("customer", JSONObject().put("legal_name", "Marta Ríos").put("person_type", "NATURAL"))
            .put("commercial", JSONObject().put("credit", JSONObject().put("payment_mode", "CREDIT").put("limit", "100.00").put("days", 30))))
        go("Ventas")
        openShift("0")
        tap("Cotización")
        onNodeWithText("Buscar cliente por nombre, teléfono o DUI").performTextInput("Marta")
        tap("Marta Ríos")
        onNodeWithTag("vender-plus-$soap").performClick()
        onNodeWithText("Guardar cotización", substring = true).performClick()
        // Saved: the quote's cart is empty again.
        awaitText("Guardar cotización · $0.00")
        tap("Finalizar")
        tap("Revisar")
        tap("Facturar")
        tap("Crédito")
        onNodeWithText("Cobrar $1.25").performClick()
        awaitText("Venta registrada")
        // The next sale, charged as it comes, carries neither the quote nor the credit of the one before.
        tap("Nueva venta")
        onNodeWithTag("vender-plus-$soap").performClick()
        onNodeWithTag("vender.submit").performClick()
        awaitText("Venta registrada")
        // The book's sales in order: the credit sale carries a quote id, and the following cash
        // sale carries neither a quote nor credit.
        assertEquals(listOf("CREDIT" to true, "CASH" to false), book(vm).sales.values.map { it.optString("paymentMethod") to it.optString("quoteId").isNotBlank() })
        tap("Clientes")
        // Pulled down: the workspace reloads the replica, whose receivables make the balance.
        vm.refreshWorkspace()
        tap("Marta Ríos")
        awaitText("$1.25")
        tap("Registrar abono")
        onNodeWithText("Importe $").performTextInput("100")
        tap("Guardar")
        awaitText("$0.25")
    }

    @Test
    fun changingOnlyTheSloganKeepsTheTradeName() = test {
        val vm = ownerWorkspace(container)
        val book = book(vm)
        // Branding is written straight into the book, and refreshSales then loads it into the view
        // model.
        book.branding = JSONObject().put("tradeName", "Rosa Express").put("slogan", "")
        vm.refreshSales()
        go("Más")
        onNodeWithText("Configuración").performScrollTo().performClick()
        awaitText("Rosa Express")
        onNodeWithText("Lema").performScrollTo().performTextInput("Siempre fresco")
        onNodeWithText("Guardar marca").performScrollTo().performClick()
        awaitText("Marca guardada.")
        // Both fields are read back from the same book object that was changed.
        assertEquals("Rosa Express" to "Siempre fresco", book.branding.optString("tradeName") to book.branding.optString("slogan"))
    }

    @Test
    fun historyRowOpensItsReceipt() = test {
        ownerWorkspace(container)
        val soap = item("Jabón", 10, 125)
        go("Ventas")
        openShift("0")
        sell(soap)
        tap("Historial")
        tap("V-0001")
        awaitText("Recibo de venta")
        // Lets the receipt screen settle before checking that it still exists.
        waitForIdle()
        onNodeWithText("Recibo de venta").assertExists()
    }
}
