/*
 * Robolectric tests of the point-of-sale, sales history and quote screens over a VenderController
 * bound on the main dispatcher. setUp registers and logs in, creates a workspace and saves two
 * catalog products through the operations endpoint, then waits for the controller's context.
 * submit sends commands through the controller and waits for its callback and for submitting and
 * loading to clear, so later screens see refreshed state. openShiftAndSell uses it to leave an
 * open shift with one coffee sold.
 */
package com.quameria.businessstarter.ui

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.test.core.app.ApplicationProvider
import cloudstandin.StandIn
import com.quameria.businessstarter.auth.QuameRiaAccountStore
import com.quameria.businessstarter.auth.RegistrationInput
import com.quameria.businessstarter.data.BusinessSetupInput
import com.quameria.businessstarter.food.AndroidFoodPendingStore
import com.quameria.businessstarter.shared.BusinessProfileAnswers
import com.quameria.businessstarter.shared.BusinessSector
import com.quameria.businessstarter.shared.FormalStatus
import com.quameria.businessstarter.vender.VenderController
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A plain Application: BusinessStarterApplication is not in the build yet (staging list).
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class VenderScreenRobolectricTest {
    /**
     * These are set in setUp before each test, and coffee and bread hold the products' ids.
     */
    private lateinit var account: QuameRiaAccountStore
    private lateinit var vender: VenderController
    private lateinit var coffee: String
    private lateinit var bread: String

    @Before
    fun setUp(): Unit = runBlocking {
        StandIn.start()
        val context = ApplicationProvider.getApplicationContext<Application>()
        account = QuameRiaAccountStore(context)
        val email = "pos${System.nanoTime()}@example.com"
        val department = account.geo().first()
        account.register(RegistrationInput("Ana", "", "López", "", email, "Clave#2024", department.code, department.districts.first().code))
        account.login(email, "Clave#2024")
        account.createWorkspace(BusinessSetupInput("Cafetería Ana", FormalStatus.INFORMAL, BusinessSector.RETAIL, BusinessProfileAnswers(), null))
        // Prices are in cents: coffee at 150 and bread at 400.
        coffee = product("Café", 150)
        bread = product("Pan dulce", 400)
        // As the view model builds it: the account store, a main-thread scope and the app's pending store.
        vender = VenderController(account, CoroutineScope(SupervisorJob() + Dispatchers.Main), AndroidFoodPendingStore(context))
        // bind runs on Main, the dispatcher the controller's scope uses.
        withContext(Dispatchers.Main) { vender.bind() }
        // Polls every 20 ms until the context loads, failing after 10 seconds.
        withTimeout(10_000) { while (vender.state.value.context == null) kotlinx.coroutines.delay(20) }
    }

    // A catalog product of the workspace, as the catalog editor saves it.
    private suspend fun product(name: String, cents: Long): String = account.operationsRequest("POST", "/v1/food/command", JSONObject()
        .put("workspace_id", account.current()!!.workspace!!.id).put("operation_id", UUID.randomUUID().toString()).put("kind", "food.product.save")
        .put("payload", JSONObject().put("name", name).put("priceCents", cents).put("category", "Cafetería"))).getString("result_id")

    private fun submit(kind: String, payload: JSONObject): String = runBlocking {
        val done = CompletableDeferred<Result<String>>()
        withContext(Dispatchers.Main) { vender.submit(kind, payload) { done.complete(it) } }
        // A failed command throws through getOrThrow. After success, the test waits for the
        // controller to go idle so the context has been reloaded.
        withTimeout(10_000) { done.await() }.getOrThrow().also { withTimeout(10_000) { while (vender.state.value.submitting || vender.state.value.loading) kotlinx.coroutines.delay(20) } }
    }

    private fun openShiftAndSell() {
        // The shift opens at the selected point with nothing in the drawer.
        submit("shift.open", JSONObject().put("pointId", vender.state.value.selectedPoint).put("openingCents", 0).put("useReserved", true))
        // venderAdjustCart adds one coffee to an empty cart, so the sale has a single line at 150
        // cents.
        submit("sale.create", JSONObject().put("lines", JSONArray(venderAdjustCart(emptyList(), JSONObject().put("id", coffee).put("name", "Café").put("priceCents", 150), true))))
    }

    private fun ComposeUiTest.showPos() = setContent {
        val state by vender.state.collectAsState()
        VenderScreen(state, vender, {}, {}, vender::refresh)
    }

    /**
     * Matches by substring, so a label only has to contain the text.
     */
    private fun ComposeUiTest.await(text: String) = waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.awaitState(test: () -> Boolean) = waitUntil(timeoutMillis = 10_000) { test() }

    @Test
    fun openShiftAddTwoProductsAndCharge() = runComposeUiTest {
        showPos()
        onNodeWithTag("vender.shift.open").performClick()
        onNodeWithTag("shift.opening").performTextInput("0")
        onNodeWithTag("shift.confirm").performScrollTo().performClick()
        await("Caja abierta")
        // Two coffees and one bread: 2 × 150 + 400 = 700 cents, which the charge button shows as
        // $7.00.
        onNodeWithTag("vender-plus-$coffee").performClick()
        onNodeWithTag("vender-plus-$coffee").performClick()
        onNodeWithTag("vender-plus-$bread").performClick()
        onNodeWithText("Cobrar $7.00").performClick()
        await("Venta registrada")
        // Two coffees and a bread, paid in cash: the drawer now expects them.
        awaitState { vender.state.value.context?.optJSONObject("shift")?.optLong("expectedCents") == 700L }
    }

    @Test
    fun soldSaleShowsInHistory() = runComposeUiTest {
        openShiftAndSell()
        setContent {
            val state by vender.state.collectAsState()
            SalesHistoryScreen(state, vender, {}, {})
        }
        // The first sale of the workspace is expected to be numbered V-0001.
        await("V-0001")
        onNodeWithText("Tu plan muestra las ventas de hoy", substring = true).assertExists()
        // The day's total and the sale's row.
        onAllNodesWithText("$1.50").assertCountEquals(2)
    }

    @Test
    fun savedQuoteIsFoundInFinalize() = runComposeUiTest {
        showPos()
        // Switches the screen to building a quote rather than a sale.
        onNodeWithText("Cotización").performClick()
        onNodeWithTag("vender-plus-$bread").performClick()
        onNodeWithText("Guardar cotización", substring = true).performClick()
        // completedKind confirms that the quote was saved before moving to finalize.
        awaitState { vender.state.value.completedKind == "quote.save" }
        onNodeWithText("Finalizar").performClick()
        // Searching by the COT prefix finds the saved quote, numbered COT-0001.
        onNodeWithText("Buscar por número, cliente o DUI").performTextInput("COT")
        await("COT-0001")
        // The quote holds one bread at 400 cents, shown as $4.00.
        onNodeWithText("$4.00").assertExists()
    }

    @Test
    fun customerCreatedOnAQuoteIsSelected() = runComposeUiTest {
        showPos()
        onNodeWithText("Cotización").performClick()
        onNodeWithText("Crear cliente").performClick()
        onNodeWithText("Nombre").performTextInput("Marta Ríos")
        onNodeWithText("Teléfono").performTextInput("7123-4567")
        // The sheet sits half open below the window: its button is pressed through its click action.
        onNodeWithText("Guardar y seleccionar").performSemanticsAction(SemanticsActions.OnClick)
        await("Cliente: Marta Ríos")
        // The created customer is looked up on the server by name.
        val found = runBlocking { vender.query("customers", mapOf("search" to "Marta", "offset" to "0")) }
        // The customer found must be the one whose id the controller recorded as completed.
        assertEquals(vender.state.value.completedId, found.getJSONArray("items").getJSONObject(0).getString("id"))
    }

    @Test
    fun shiftClosesWithTheCountedCash() = runComposeUiTest {
        // The sale is made before the screen is drawn, through openShiftAndSell.
        openShiftAndSell()
        showPos()
        // The context refreshed after the sale shows the open shift.
        await("Caja abierta")
        onNodeWithTag("vender.shift.close").performClick()
        // 150 counted equals the expected drawer: 0 at opening plus one coffee at 150.
        onNodeWithTag("shift.counted").performTextInput("150")
        onNodeWithTag("shift.confirm").performScrollTo().performClick()
        await("Caja cerrada")
        // The counted cash goes back to the vault.
        awaitState { vender.state.value.context?.optJSONObject("treasuryOpen")?.optLong("vaultAvailableCents") == 150L }
    }

    @Test
    fun unexplainedCashDifferenceIsRefused() = runComposeUiTest {
        openShiftAndSell()
        showPos()
        // The context refreshed after the sale shows the open shift.
        await("Caja abierta")
        onNodeWithTag("vender.shift.close").performClick()
        // 100 counted against an expected 150 leaves a shortfall of 50 with no explanation given.
        onNodeWithTag("shift.counted").performTextInput("100")
        onNodeWithTag("shift.confirm").performScrollTo().performClick()
        onNodeWithTag("shift.error").assertExists()
        onNodeWithText("Explica el faltante o sobrante.").assertExists()
        // The refused close leaves the shift in the context, so it is still open.
        assertEquals(false, vender.state.value.context!!.isNull("shift"))
    }
}
