/*
 * Tests the cash-flow and finance screens against a FinanceController that a new owner with a new
 * workspace sets up for each test. The controller runs on a single-thread dispatcher, and bind and
 * command are called on that same thread through withContext(main). The helpers keep the order a
 * test needs: cash() binds, composes and waits for the finance context; record() fills the
 * register form; settle() waits until nothing is submitting, pending or loading; and shows() waits
 * for a text to appear. Commands sent straight to the controller change state the screen then
 * renders, which lets a test set up a balance without the form.
 */
package com.quameria.businessstarter.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.test.core.app.ApplicationProvider
import cloudstandin.StandIn
import cloudstandin.setPlan
import com.quameria.businessstarter.auth.QuameRiaAccountStore
import com.quameria.businessstarter.auth.RegistrationInput
import com.quameria.businessstarter.data.BusinessSetupInput
import com.quameria.businessstarter.data.SqliteBusinessRepository
import com.quameria.businessstarter.finance.FinanceController
import com.quameria.businessstarter.food.AndroidFoodPendingStore
import com.quameria.businessstarter.shared.BusinessProfileAnswers
import com.quameria.businessstarter.shared.BusinessSector
import com.quameria.businessstarter.shared.FormalStatus
import com.quameria.businessstarter.shared.PaymentMethod
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class CashFlowScreenRobolectricTest {
    // MoneyInput takes digits as cents, the way a register does: "10000" is $100.00.
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * One thread serves the controller's scope and the withContext calls below, so bind and
     * command never run at the same time as the controller's own coroutines.
     */
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * lateinit: setUp assigns both before each test, and any use before that throws.
     */
    private lateinit var finance: FinanceController
    private lateinit var workspace: String

    @Before
    fun setUp() = runBlocking<Unit> {
        // setUp registers, logs in and creates a workspace on its own, so StandIn is started
        // first.
        StandIn.start()
        // Built as the view model builds it, for a new owner with a new business.
        val store = QuameRiaAccountStore(app)
        val email = "caja${System.nanoTime()}@example.com"
        // Registration needs a real department and district code, so the first entry of the geo
        // list is used.
        val department = store.geo().first()
        store.register(RegistrationInput("Ana", "", "López", "", email, "Clave#2024", department.code, department.districts.first().code))
        store.login(email, "Clave#2024")
        // The workspace id is kept for the setPlan calls in the plan-dependent tests.
        workspace = store.createWorkspace(BusinessSetupInput("Tienda Ana", FormalStatus.INFORMAL, BusinessSector.RETAIL, BusinessProfileAnswers(), null)).workspace!!.id
        finance = FinanceController(store, CoroutineScope(SupervisorJob() + main), AndroidFoodPendingStore(app))
    }

    /**
     * Binds before setContent and then waits for the context, because CashFlowScreen has nothing
     * to show or submit until the context loads.
     */
    private fun ComposeUiTest.cash() {
        runBlocking { withContext(main) { finance.bind() } }
        setContent {
            val state by finance.state.collectAsState()
            CompositionLocalProvider(LocalContext provides app) { CashFlowScreen(state, finance, {}, {}) }
        }
        waitUntil(timeoutMillis = 20_000) { finance.state.value.context != null }
    }

    /**
     * All three flags must be clear; waiting on one alone can pass between a submit and the reload
     * that follows it.
     */
    private fun ComposeUiTest.settle() = waitUntil(timeoutMillis = 20_000) { finance.state.value.run { !submitting && !pending && !loading } }

    /**
     * Matching on the set-text action as well as the label picks the input field rather than
     * another node with the same text.
     */
    private fun ComposeUiTest.field(label: String, text: String) = onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    private fun ComposeUiTest.record(menu: String, amount: String, description: String) {
        onNodeWithText("Registrar").performClick()
        onNodeWithText(menu).performClick()
        field("Monto", amount)
        field("Descripción", description)
        // The menu item and the submit button both read "Registrar"; onLast picks the button in
        // the open form.
        onAllNodesWithText("Registrar").onLast().performClick()
        settle()
    }

    /**
     * Waits rather than asserts, because totals change only after the command round-trips and the
     * state reloads.
     */
    private fun ComposeUiTest.shows(text: String) = waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun incomeAndExpenseMoveTheVaultBalanceAndShowInTheHistory() = runComposeUiTest {
        cash()
        record("Agregar efectivo", "10000", "Aporte inicial")
        record("Registrar gasto", "3000", "Papelería")
        onNodeWithText("Efectivo en bóveda").performClick()
        // Digits are cents: 10000 in and 3000 out leave 7000 cents in the vault, shown as $70.00.
        shows("$70.00")
        onNodeWithText("Ver todo").performClick()
        shows("Historial de movimientos")
        shows("Aporte inicial")
    }

    @Test
    fun cashMovesFromThePointOfSaleToTheVault() = runComposeUiTest {
        runBlocking { withContext(main) { finance.bind() } }
        waitUntil(timeoutMillis = 20_000) { finance.state.value.context != null }
        // The point-of-sale box POS1 gets 5_000 cents through a direct command so there is cash to
        // transfer before the screen is composed.
        runBlocking { withContext(main) { finance.command("finance.movement", JSONObject().put("type", "IN").put("boxId", "POS1").put("amountCents", 5_000L)) } }
        cash()
        settle()
        onNodeWithText("Caja de ventas").performClick()
        onNodeWithText("Transferir").performClick()
        field("Monto", "2000")
        onAllNodesWithText("Registrar").onLast().performClick()
        // Transferring 2000 cents leaves 5_000 − 2_000 = 3_000 in POS1, shown as $30.00.
        settle()
        shows("$30.00")
        // The 2_000 cents must also land in the GENERAL box, so the test checks the controller's
        // rows and not just the screen.
        assertTrue(finance.state.value.context!!.rows("boxes").single { it.getString("id") == "GENERAL" }.getLong("cashBalanceCents") == 2_000L)
    }

    @Test
    fun theMonthExportsAsCsvThroughTheFileProvider() = runComposeUiTest {
        // Export runs only on the IMPULSA plan, which is set before the screen binds.
        StandIn.setPlan(workspace, "IMPULSA", capabilities = emptyList())
        cash()
        record("Agregar efectivo", "1250", "Venta feria")
        onNodeWithText("Exportar").performClick()
        onNodeWithText("CSV").performClick()
        val chooser = shadowOf(app).let { shadow ->
            var next: Intent? = null
            // Polls the shadow for the next started activity, because the export writes the file
            // before it launches the share chooser.
            waitUntil(timeoutMillis = 20_000) { next = shadow.nextStartedActivity; next != null }
            next!!
        }
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The URI must come from the app's FileProvider under finance_exports/, which is what
        // makes it readable through the content resolver below.
        assertTrue(uri.toString().startsWith("content://com.quameria.businessstarter.device.files/finance_exports/"))
        val csv = app.contentResolver.openInputStream(uri)!!.use { it.readBytes().decodeToString() }
        // 1250 typed as cents is exported as 12.50; passing csv as the message prints the whole
        // file if the check fails.
        assertTrue(csv, csv.startsWith("Fecha,Caja,Tipo") && "Venta feria" in csv && "12.50" in csv)
    }

    @Test
    fun aGatewayFeeIsSavedOnlyWithAtMostTwoDecimals() = runComposeUiTest {
        StandIn.setPlan(workspace, "IMPULSA", capabilities = emptyList())
        cash()
        onNodeWithText("Mis bancos").performClick()
        onNodeWithText("Pasarelas y comisiones").performClick()
        onNodeWithText("Nueva pasarela").performClick()
        field("Nombre", "Wompi")
        // The field starts with a value, so it is cleared before typing, or the new digits would
        // be added to the old ones.
        onNode(hasSetTextAction() and hasText("Comisión porcentual (%)")).performTextClearance()
        field("Comisión porcentual (%)", "2.555")
        onNodeWithText("Guardar").performClick()
        // Three decimals: the form's own check refuses it and sends nothing.
        shows("Revisa nombre y comisión (máximo dos decimales).")
        // Nothing was sent, so the controller has no gateway rows.
        assertTrue(finance.state.value.context!!.rows("gateways").isEmpty())
        onNode(hasSetTextAction() and hasText("Comisión porcentual (%)")).performTextClearance()
        field("Comisión porcentual (%)", "2.5")
        onNodeWithText("Guardar").performClick()
        settle()
        // A fee of 2.5 is stored and shown with two decimals, and no fixed fee was entered, so it
        // reads 2.50% + $0.00.
        shows("2.50% + $0.00")
    }

    @Test
    fun aFixedAssetIsRegisteredInTheBook() = runComposeUiTest {
        StandIn.setPlan(workspace, "IMPULSA", capabilities = emptyList())
        // FinanceScreen opens here on the ASSETS section and not on the cash-flow view, so cash()
        // is not used and binding and composing are done inline.
        runBlocking { withContext(main) { finance.bind() } }
        setContent {
            val state by finance.state.collectAsState()
            CompositionLocalProvider(LocalContext provides app) { FinanceScreen(state, finance, {}, {}, {}, "ASSETS") }
        }
        waitUntil(timeoutMillis = 20_000) { finance.state.value.context != null }
        // Paid from the vault, which needs the money first.
        runBlocking { withContext(main) { finance.command("finance.movement", JSONObject().put("type", "IN").put("boxId", "GENERAL").put("amountCents", 100_000L)) } }
        settle()
        onNodeWithTag("asset-create-fixed").performClick()
        // Saving the empty form must fail with the validation message before any field is filled.
        onNodeWithText("Guardar activo").performClick()
        shows("Comprueba los datos: fechas completas y válidas, nombre, proveedor, comprobante, costo y vida útil.")
        field("Nombre del activo", "Laptop de caja")
        // The date fields take digits only, the same way MoneyInput takes cents.
        field("Fecha de compra", "02012025")
        field("En uso desde", "02012025")
        field("Valor de compra", "60000")
        field("N.º de documento / comprobante", "F-101")
        field("Nombre del proveedor", "Compu Centro")
        onNodeWithText("Guardar activo").performClick()
        settle()
        // The count line updates only after the save round-trips, which is why settle runs first.
        shows("1 activos registrados")
        shows("Laptop de caja")
    }

    @Test
    fun theLedgerListsTheRecordedExpense() = runComposeUiTest {
        // This test uses only the local repository, bound to its own workspace id, not the finance
        // controller built in setUp.
        val repository = SqliteBusinessRepository(app)
        val snapshot = runBlocking {
            repository.bindWorkspace("ws-ledger")
            repository.createBusiness(BusinessSetupInput("Tienda Sol", FormalStatus.INFORMAL, BusinessSector.RETAIL, BusinessProfileAnswers(), null))
            // 4_250 is in cents, paid in cash; the ledger lists it as a Gasto.
            repository.addExpense("Luz de marzo", "Servicios", 4_250L, PaymentMethod.CASH)
            repository.loadSnapshot()
        }
        setContent { LedgerScreen(snapshot) }
        onNodeWithText("Gasto").assertExists()
        // substring = true because the description is shown inside a longer text.
        onNodeWithText("Luz de marzo", substring = true).assertExists()
    }
}
