/*
 * Robolectric Compose tests of the purchase editor, supplier screen and cost editor. Each runs
 * over a real FoodController bound to an account that is registered, logged in and given a
 * workspace on the plan set below. A test first waits for both contexts through ready, may create
 * data with command, and drives the UI by visible labels. It then checks the controller's state,
 * refreshing where the stock or cost must be reread. JUnit builds a new instance for each test, so
 * each test gets its own email, workspace and controller.
 */
package com.quameria.businessstarter.ui

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.test.core.app.ApplicationProvider
import cloudstandin.StandIn
import cloudstandin.setPlan
import com.quameria.businessstarter.auth.QuameRiaAccountStore
import com.quameria.businessstarter.auth.RegistrationInput
import com.quameria.businessstarter.data.BusinessSetupInput
import com.quameria.businessstarter.food.AndroidFoodPendingStore
import com.quameria.businessstarter.food.FoodController
import com.quameria.businessstarter.shared.BusinessProfileAnswers
import com.quameria.businessstarter.shared.BusinessSector
import com.quameria.businessstarter.shared.FormalStatus
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The purchase, supplier and cost windows over a real FoodController against the stand-in, on the plan
// each test sets (the stand-in answers FREE otherwise).
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class PurchaseScreensRobolectricTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val accounts = QuameRiaAccountStore(app).also { StandIn.start() }
    /**
     * runBlocking is needed because the account calls suspend. The nanoTime suffix gives each
     * instance a distinct email.
     */
    private val food: FoodController = runBlocking {
        val email = "compras${System.nanoTime()}@example.com"
        val district = accounts.geo().first().districts.first()
        // The department code is taken as the first two characters of the chosen district's code.
        accounts.register(RegistrationInput("Luis", "", "Mejía", "", email, "Clave#2024", district.code.take(2), district.code))
        accounts.login(email, "Clave#2024")
        accounts.createWorkspace(BusinessSetupInput("Ferretería Luis", FormalStatus.INFORMAL, BusinessSector.RETAIL, BusinessProfileAnswers(), null))
        // The plan is set with the procurement.basic capability. Without it the workspace stays on
        // the free plan, where the gate test shows purchases behind an upgrade card.
        StandIn.setPlan(accounts.current()!!.workspace!!.id, "IMPULSA", capabilities = listOf("procurement.basic"))
        // bind is called as the controller is created, so its contexts start loading before any
        // test runs.
        FoodController(accounts, CoroutineScope(SupervisorJob() + Dispatchers.IO), AndroidFoodPendingStore(app)) {}.also { it.bind() }
    }
    /**
     * This adapts food.submit to the callback shape the screens take, so screen actions go through
     * the same controller.
     */
    private val submit: (String, JSONObject, (Result<String>) -> Unit) -> Unit = { kind, payload, done -> food.submit(kind, payload, done) }

    /**
     * Both contexts must be loaded before a screen is drawn or a stock value is read.
     */
    private fun ComposeUiTest.ready() = waitUntil(timeoutMillis = 15_000) { food.state.value.inventoryContext != null && food.state.value.context != null }

    /**
     * Blocks until the controller's callback fires, for at most 15 seconds. getOrThrow turns a
     * failed command into a test failure, and the returned string is used as the new record's id.
     */
    private fun command(kind: String, payload: JSONObject): String = runBlocking {
        val done = CompletableDeferred<Result<String>>()
        food.submit(kind, payload, { done.complete(it) })
        withTimeout(15_000) { done.await() }.getOrThrow()
    }

    private fun product(name: String) = command("food.product.save", JSONObject().put("name", name).put("nature", "RESALE").put("unit", "unidad").put("stockMode", "RESALE"))

    /**
     * Refreshes before reading, so inside waitUntil each poll rereads the product's stock.
     */
    private fun ComposeUiTest.quantity(item: String): String? {
        food.refresh()
        return food.state.value.context?.products?.firstOrNull { it.id == item }?.quantity
    }

    /**
     * Dropdowns are addressed by their position among the "Elegir" buttons. The option is matched
     * with hasClickAction as well, so only the clickable menu entry with that text is clicked.
     */
    private fun ComposeUiTest.pick(dropdown: Int, option: String) {
        onAllNodesWithContentDescription("Elegir")[dropdown].performScrollTo().performClick()
        onNode(hasText(option) and hasClickAction()).performClick()
    }

    @Test
    fun purchaseOfTwoItemsFromANewSupplierRaisesTheStock() = runComposeUiTest {
        val nails = product("Clavos")
        val glue = product("Pegamento")
        ready()
        setContent {
            val state by food.state.collectAsState()
            MobilePurchaseEditor(state.context?.products.orEmpty(), null, state, submit, food::previewPurchase, food::refresh, {}, {})
        }
        // Waits until both new products are in the context, so the line dropdowns offer them.
        waitUntil(timeoutMillis = 15_000) { food.state.value.context!!.products.size == 2 }
        onNodeWithText("Nombre del proveedor").performTextInput("Distribuidora Sol")
        onNodeWithText("Número de comprobante").performTextInput("F-100")
        // Two clicks add two purchase lines, one for each product.
        onNodeWithText("Agregar artículo").performScrollTo().performClick()
        onNodeWithText("Agregar artículo").performScrollTo().performClick()
        // Dropdowns: supplier, payment source, warehouse, then one per line.
        pick(3, "Clavos")
        pick(4, "Pegamento")
        // Replacement overwrites whatever the quantity fields already hold, while the cost fields
        // are typed into.
        onAllNodesWithText("Cantidad")[0].performScrollTo().performTextReplacement("5")
        onAllNodesWithText("Cantidad")[1].performScrollTo().performTextReplacement("2")
        onAllNodesWithText("Costo unitario")[0].performScrollTo().performTextInput("150")
        onAllNodesWithText("Costo unitario")[1].performScrollTo().performTextInput("400")
        onNodeWithText("Revisar compra").performClick()
        // The review step is asynchronous, so the test waits for the confirm button before
        // pressing it.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Registrar compra").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Registrar compra").performClick()
        // Each poll refreshes the context, and the purchase must also be listed before it is read.
        waitUntil(timeoutMillis = 15_000) { quantity(nails) == "5" && quantity(glue) == "2" && food.state.value.inventoryContext!!.objectRows("purchases").isNotEmpty() }
        val purchase = food.state.value.inventoryContext!!.objectRows("purchases").single()
        assertEquals("Distribuidora Sol", purchase.getString("supplierName"))
        // 5 × 150 + 2 × 400 = 1,550, the total the purchase is expected to carry in cents.
        assertEquals(1550L, purchase.getLong("totalCents"))
    }

    @Test
    fun supplierIsRefusedUntilCompleteThenSavedAndEdited() = runComposeUiTest {
        ready()
        setContent {
            val state by food.state.collectAsState()
            MobileSuppliersScreen(state, submit, food::refresh) { food.retry() }
        }
        onNodeWithText("Crear proveedor").performClick()
        onNodeWithText("Nombre comercial *").performTextInput("Agro Norte")
        // A save with only the name is refused, and the screen names the required fields.
        onNodeWithText("Guardar proveedor").performClick()
        onNodeWithText("Completa el nombre, la identificación fiscal, el contacto y el teléfono.").assertExists()
        onNodeWithText("Identificación fiscal *").performTextInput("0614-010190-101-1")
        onNodeWithText("Persona de contacto *").performTextInput("Marta")
        onNodeWithText("Teléfono *").performTextInput("7777-0000")
        onNodeWithText("Guardar proveedor").performClick()
        // The supplier's name in the list and the form being closed together show that the save
        // succeeded.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Agro Norte").fetchSemanticsNodes().isNotEmpty() && onAllNodesWithText("Guardar proveedor").fetchSemanticsNodes().isEmpty() }
        onNodeWithText("Agro Norte").performClick()
        // Choosing agreed terms reveals the credit-days field, which is then overwritten with 45.
        onNodeWithText("Plazo pactado").performScrollTo().performClick()
        onNodeWithText("Días de crédito *").performScrollTo().performTextReplacement("45")
        onNodeWithText("Guardar proveedor").performClick()
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Crédito · 45 días").fetchSemanticsNodes().isNotEmpty() }
        // After one create and one edit, the single supplier row is expected at version 2.
        assertEquals(2L, food.state.value.inventoryContext!!.objectRows("suppliers").single().getLong("version"))
    }

    @Test
    fun costReappraisalIsPreviewedThenApplied() = runComposeUiTest {
        val nails = product("Clavos")
        ready()
        // The purchase is created directly through the command: 10 units of the product at unit
        // cost 1 into warehouse wh-main, from a supplier draft.
        command("inventory.purchase.create", JSONObject().put("kind", "INVENTORY").put("documentNumber", "F-7").put("supplierDraft", JSONObject().put("name", "Sol"))
            .put("lines", JSONArray().put(JSONObject().put("itemId", nails).put("warehouseId", "wh-main").put("quantity", "10").put("unitCost", "1"))))
        waitUntil(timeoutMillis = 15_000) { food.state.value.inventoryContext!!.objectRows("purchases").isNotEmpty() }
        val purchase = food.state.value.inventoryContext!!.objectRows("purchases").single()
        var closed = false
        setContent {
            val state by food.state.collectAsState()
            // The editor receives the purchase row, and its close callback sets closed.
            InventoryCostEditor(state, purchase, null, submit, food::previewCost, food::refresh) { closed = true }
        }
        // Having a receipt reveals the supplier-name and document-number fields typed below.
        onNodeWithText("Tengo comprobante").performClick()
        onNodeWithText("Importe neto del cargo").performTextInput("500")
        onNodeWithText("Descripción y evidencia").performTextInput("Flete de la compra F-7")
        onNodeWithText("Nombre real del proveedor").performScrollTo().performTextInput("Transportes Ruta")
        onNodeWithText("Número de comprobante del cargo").performScrollTo().performTextInput("T-1")
        onNodeWithText("Revisar distribución").performClick()
        // The distribution preview is asynchronous, so the test waits for the confirm button.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText("Confirmar ajuste de costo").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Costo actualizado total").assertExists()
        onNodeWithText("Confirmar ajuste de costo").performClick()
        waitUntil(timeoutMillis = 15_000) { closed }
        // The expected 1.5 means the charge adds 0.5 to each of the 10 units bought at 1. Each
        // poll refreshes the context first.
        waitUntil(timeoutMillis = 15_000) { food.refresh(); food.state.value.context?.products?.single()?.unitCost == "1.5" }
    }
}
