/*
 * Drives the restaurant Compose screens in Robolectric against a FoodController bound for a
 * signed-in food-and-beverage owner, and checks results in the controller's state as well as on
 * screen. setUp builds and binds the controller, then blocks until the inventory context has
 * loaded. Each test then either seeds data directly through the submit helpers or taps through a
 * screen, which calls the same controller's submit and refresh. Every wait is bounded at 15
 * seconds: until and submit collect the state flow, while waitFor polls on the compose clock. The
 * scope carries the controller's work and is cancelled after each test.
 */
package com.quameria.businessstarter.ui

import android.app.Application
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.test.core.app.ApplicationProvider
import cloudstandin.StandIn
import cloudstandin.setPlan
import com.quameria.businessstarter.auth.QuameRiaAccountStore
import com.quameria.businessstarter.auth.RegistrationInput
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.data.BusinessSetupInput
import com.quameria.businessstarter.food.AndroidFoodPendingStore
import com.quameria.businessstarter.food.FoodController
import com.quameria.businessstarter.food.FoodState
import com.quameria.businessstarter.shared.BusinessProfileAnswers
import com.quameria.businessstarter.shared.BusinessSector
import com.quameria.businessstarter.shared.FormalStatus
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONArray
import org.json.JSONObject
import com.quameria.businessstarter.billing.signedInOwner
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The restaurant screens against the stand-in, with FoodController built as the view model builds it.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class FoodScreensRobolectricTest {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others; the scope is handed to
     * FoodController, so its background work runs here and stops in tearDown.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var food: FoodController
    private lateinit var accounts: QuameRiaAccountStore

    @Before
    fun setUp() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Application>()
        accounts = signedInOwner(BusinessSector.FOOD_AND_BEVERAGE)
        food = FoodController(accounts, scope, AndroidFoodPendingStore(context)) {}
        food.bind()
        // Tests read inventoryContext and context right away, so setup waits for the first load
        // before any test starts.
        until { it.inventoryContext }
        // runBlocking returns its last value and JUnit needs a void @Before method, so the
        // JSONObject from until is replaced by Unit.
        Unit
    }

    @After
    fun tearDown() = scope.cancel()

    /**
     * mapNotNull skips states where pick returns null, and first takes the first non-null one; a
     * StateFlow replays its current value, so a condition that already holds returns at once.
     * After 15 seconds withTimeout throws and the test fails.
     */
    private fun <T> until(pick: (FoodState) -> T?): T = runBlocking { withTimeout(15_000) { food.state.mapNotNull(pick).first() } }

    /**
     * Returns the id carried by the command's result; getOrThrow rethrows a failed result.
     */
    private fun submit(kind: String, payload: JSONObject): String = runBlocking {
        // The wait below compares against this object by identity (!==), so it ends as soon as any
        // new context object is published, even one equal in content.
        val before = food.state.value.inventoryContext
        val done = CompletableDeferred<Result<String>>()
        food.submit(kind, payload, { done.complete(it) })
        // A confirmed command reloads both contexts; the inventory one is written last.
        withTimeout(15_000) { done.await() }.getOrThrow().also { until<JSONObject> { s -> s.inventoryContext?.takeIf { c -> c !== before } } }
    }

    /**
     * Seeds a catalog product priced at 100 cents and returns its id; nature and stockMode go
     * straight into the command, e.g. ("Harina", "INGREDIENT", "RESALE").
     */
    private fun product(name: String, nature: String, mode: String, unit: String = "unidad") = submit("food.product.save",
        JSONObject().put("name", name).put("nature", nature).put("unit", unit).put("stockMode", mode).put("priceCents", 100))

    /**
     * Receives quantity into warehouse wh-main with a presentation factor of 1, so the stock grows
     * by exactly quantity, e.g. "10" gives 10.
     */
    private fun receive(item: String, quantity: String) = submit("food.receipt",
        JSONObject().put("itemId", item).put("warehouseId", "wh-main").put("quantity", quantity).put("presentationFactor", "1"))

    /**
     * Quantities are compared as strings, so "6.5" must match the context's own formatting; single
     * fails if the id is missing or repeated.
     */
    private fun quantity(item: String) = food.state.value.context!!.products.single { it.id == item }.quantity

    /**
     * waitUntil advances the compose clock while polling, unlike until, which blocks on the state
     * flow.
     */
    private fun ComposeUiTest.waitFor(check: () -> Boolean) = waitUntil(timeoutMillis = 15_000) { check() }
    // Nodes outside a scrolling column (a window's footer) are used where they are.
    private fun SemanticsNodeInteraction.shown() = apply { runCatching { performScrollTo() } }
    /**
     * Matches the editable node whose text includes the label, so a field is found by its label.
     */
    private fun ComposeUiTest.type(label: String, text: String) =
        onNode(hasSetTextAction() and hasText(label)).shown().performTextInput(text)
    /**
     * onNodeWithText fails when the text is on more than one node, so callers pass labels that
     * appear once.
     */
    private fun ComposeUiTest.click(text: String) = onNodeWithText(text).shown().performClick()

    /**
     * The screen gets the controller's state and its submit and refresh functions; the second
     * callback succeeds at once without calling the controller.
     */
    private fun ComposeUiTest.catalog() = setContent {
        val state by food.state.collectAsState()
        FoodInventoryScreen(state, AppSnapshot(), food::submit, { _, done -> done(Result.success("")) }, food::refresh, food::refresh,
            food::submit, {}, {}, food::submit, true) {}
    }

    @Test
    fun restaurantProfileAndPointOfSaleAreSetUp() = runComposeUiTest {
        setContent {
            val state by food.state.collectAsState()
            FoodProfileScreen(state, food::submit, food::refresh) { food.refresh() }
        }
        // The preferences are saved as the screen first presents them; the controller's context
        // then reports a configured RESTAURANT sector.
        click("Guardar preferencias")
        waitFor { food.state.value.context?.configured == true }
        assertEquals("RESTAURANT", food.state.value.context!!.sector)
        click("Agregar punto de venta")
        type("Nombre del mostrador", "Caja principal")
        click("Guardar punto de venta")
        // The point of sale typed on screen is saved against warehouse wh-main.
        waitFor { food.state.value.context!!.pointsOfSale.any { it.name == "Caja principal" && it.warehouseId == "wh-main" } }
        onNodeWithText("Caja principal").assertExists()
    }

    @Test
    fun freeSaleIsSwitchedOnAndOff() = runComposeUiTest {
        // The point of sale is seeded before the screen is shown, so the picker already lists it.
        submit("food.pos.save", JSONObject().put("name", "Caja principal").put("warehouseId", "wh-main"))
        setContent {
            val state by food.state.collectAsState()
            FoodProfileScreen(state, food::submit, food::refresh) { food.refresh() }
        }
        // The first "Elegir" opens the point-of-sale picker; the last "Caja principal" node is the
        // menu's copy.
        onAllNodesWithContentDescription("Elegir").onFirst().shown().performClick()
        onAllNodesWithText("Caja principal").onLast().performClick()
        click("Activar caja libre")
        // Each click swaps the button's label, so waiting for the opposite label shows that the
        // switch took effect.
        waitFor { onAllNodesWithText("Desactivar caja libre").fetchSemanticsNodes().isNotEmpty() }
        click("Desactivar caja libre")
        waitFor { onAllNodesWithText("Activar caja libre").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun editorCreatesAProductOnceEveryAttributeIsChosen() = runComposeUiTest {
        catalog()
        click("Nuevo producto")
        type("Nombre del ítem", "Harina de maíz")
        // Saving before the attributes are chosen is refused with the editor's own message.
        click("Crear ítem")
        onNodeWithText("Completa los atributos; selecciona N/A cuando no aplique.").assertExists()
        // The four attributes are each set to N/A through the last picker on screen.
        repeat(4) {
            onAllNodesWithContentDescription("Elegir").onLast().shown().performClick()
            onAllNodesWithText("N/A").onLast().performClick()
        }
        click("Crear ítem")
        waitFor { food.state.value.context!!.products.any { it.name == "Harina de maíz" } }
        // A new catalog product may be any nature; the first offered is an ingredient.
        assertEquals("INGREDIENT", food.state.value.context!!.products.single { it.name == "Harina de maíz" }.nature)
    }

    @Test
    fun stockIsCountedThenWasted() = runComposeUiTest {
        // Harina starts with 10 received; the count sets it to 8, and the 1.5 waste leaves 8 − 1.5
        // = 6.5.
        val flour = product("Harina", "INGREDIENT", "RESALE")
        receive(flour, "10")
        catalog()
        click("Contar · Harina")
        type("Cantidad física (unidad)", "8")
        type("Motivo obligatorio", "Conteo semanal")
        click("Confirmar registro")
        waitFor { quantity(flour) == "8" }
        click("Merma · Harina")
        type("Cantidad", "1.5")
        type("Motivo obligatorio", "Derrame")
        click("Confirmar registro")
        waitFor { quantity(flour) == "6.5" }
    }

    @Test
    fun recordedProductionConsumesItsComponents() = runComposeUiTest {
        // Masa starts with 10; using 3 in a preparation of 4 Pan dulce leaves 10 − 3 = 7 Masa and
        // 4 Pan dulce.
        val dough = product("Masa", "INGREDIENT", "RESALE")
        receive(dough, "10")
        // Traced by serial, with its expiry required: the preparation asks for both.
        val bread = submit("food.product.save", JSONObject().put("name", "Pan dulce").put("nature", "FINISHED").put("unit", "unidad")
            .put("stockMode", "MANUAL_FINISHED").put("priceCents", 100).put("tracking", "SERIAL").put("expiryRequired", true))
        setContent {
            val state by food.state.collectAsState()
            FoodProductionScreen(state, food::submit, food::refresh, food::refresh) {}
        }
        click("Registrar preparación")
        click("Pan dulce")
        type("Unidades preparadas sin vender", "4")
        onAllNodesWithContentDescription("Elegir").onLast().shown().performClick()
        onAllNodesWithText("Masa").onLast().performClick()
        type("Cantidad utilizada · unidad", "3")
        click("Agregar ingrediente")
        // One serial per prepared unit: four lines for the four units.
        type("Series de salida · una por línea", "S1\nS2\nS3\nS4")
        type("Vencimiento", "31012027")
        type("Referencia o evidencia del lote", "Lote de la mañana")
        // Scrolls the confirmation text into view so the toggle beside it can be found and tapped.
        onAllNodesWithText("Confirmo que estas unidades", substring = true).onFirst().shown()
        onNode(androidx.compose.ui.test.isToggleable()).shown().performClick()
        click("Confirmar preparación")
        waitFor { quantity(dough) == "7" && quantity(bread) == "4" }
        onNodeWithText("Pan dulce").assertExists()
    }

    @Test
    fun pendingProductionIsApproved() = runComposeUiTest {
        val dough = product("Masa", "INGREDIENT", "RESALE")
        val bread = product("Pan dulce", "FINISHED", "BATCH_FINISHED")
        // The production is submitted for review; the screen lists it as PRD-1, which the test
        // opens and approves.
        submit("inventory.production.create", JSONObject().put("productItemId", bread).put("warehouseId", "wh-main").put("goodQuantity", "2")
            .put("components", JSONArray().put(JSONObject().put("itemId", dough).put("quantity", "1"))).put("reason", "Lote"))
        setContent {
            val state by food.state.collectAsState()
            FoodProductionScreen(state, food::submit, food::refresh, food::refresh) {}
        }
        click("PRD-1")
        type("Observación de revisión", "Cantidades revisadas")
        click("Aprobar para registrar producción")
        // Only the first approval is checked, as it is the only one this test creates.
        waitFor { food.state.value.inventoryContext!!.getJSONArray("productionApprovals").getJSONObject(0).getString("status") == "APPROVED" }
    }

    @Test
    fun recipeIsSavedFromAReference() = runComposeUiTest {
        // Adapting a reference is a paid-plan feature (automationEnabled); this test's own call sets the plan.
        StandIn.setPlan(accounts.current()!!.workspace!!.id, "IMPULSA", capabilities = emptyList())
        // Two ingredients to link to the reference's lines and a NO_STOCK finished product to
        // carry the recipe.
        val coffee = product("Café en grano molido", "INGREDIENT", "RESALE", "gramo")
        val water = product("Agua purificada", "INGREDIENT", "RESALE", "mililitro")
        val cup = product("Café de la casa", "FINISHED", "NO_STOCK")
        setContent {
            val state by food.state.collectAsState()
            FoodRecipesScreen(state, food::submit, food::refresh, food::refresh, {}) {}
        }
        // The plan reaches the screen only through the context, so the test waits for
        // automationEnabled before tapping.
        waitFor { food.state.value.context!!.automationEnabled }
        click("Usar una ficha de referencia")
        click("Café chorreado")
        click("Usar como plantilla")
        onAllNodesWithContentDescription("Elegir").onFirst().shown().performClick()
        onAllNodesWithText("Café de la casa").onLast().performClick()
        // An unlinked reference line stops the save with the sheet's own message.
        click("Guardar borrador")
        onNodeWithText("Vincula Café molido a un ingrediente de tu negocio.").assertExists()
        // Index 0 of "Elegir" was the product picker, so the reference's two lines sit at indexes
        // 1 and 2.
        listOf(1 to "Café en grano molido", 2 to "Agua purificada").forEach { (index, name) ->
            onAllNodesWithContentDescription("Elegir")[index].shown().performClick()
            onAllNodesWithText(name).onLast().performClick()
        }
        click("Guardar borrador")
        waitFor { food.state.value.context!!.recipes.any { it.name == "Café chorreado" } }
        val recipe = food.state.value.context!!.recipes.single { it.name == "Café chorreado" }
        assertEquals(cup, recipe.productItemId)
        // The quantities come from the reference, 60 for the coffee and 1000 for the water, in the
        // order of its lines.
        assertEquals(listOf(coffee to "60", water to "1000"), recipe.components.map { it.itemId to it.quantity })
    }
}
