/*
 * Runs whole inventory journeys through MainActivity in Robolectric, with the activity's content
 * attached to the ComposeUiTest so its finders reach the real screens. home signs in an owner,
 * accepts the terms, sets the plan and launches the activity with a fresh AppContainer. Tests then
 * mix taps on the screens with direct calls to the activity's BusinessStarterViewModel through
 * answer, item, buy and flour. They verify through the view model's state, the workspace rows read
 * by stock, or text on screen. home must run first in each test, since owner, activity, vm and
 * workspace all depend on it.
 */
package com.quameria.businessstarter.ui

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.ActivityContent
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlin.time.Duration.Companion.minutes
import kotlin.coroutines.EmptyCoroutineContext
import androidx.test.core.app.ApplicationProvider
import cloudstandin.Cloud
import cloudstandin.StandIn
import cloudstandin.assignCount
import cloudstandin.operations
import cloudstandin.setPlan
import com.quameria.businessstarter.BusinessStarterApplication
import com.quameria.businessstarter.MainActivity
import com.quameria.businessstarter.data.AppContainer
import com.quameria.businessstarter.inventory.AdjustmentReason
import com.quameria.businessstarter.inventory.CatalogDraft
import com.quameria.businessstarter.inventory.CommercialDetails
import com.quameria.businessstarter.inventory.InventoryAction
import com.quameria.businessstarter.inventory.QuickAdjustment
import com.quameria.businessstarter.shared.ItemType
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.android.controller.ActivityController
import com.quameria.businessstarter.auth.QuameRiaAccountStore
import com.quameria.businessstarter.billing.signedInOwner
import com.quameria.businessstarter.shared.BusinessSector
import com.quameria.businessstarter.legal.LegalComplianceController
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The inventory jobs from MainActivity (BusinessStarterApplication, the view model from AppContainer) against the stand-in:
// an owner signed in beforehand on this device (signedInOwner), on a paid plan set by this test's own call.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class InventoryJobsRobolectricTest {
    /**
     * Four minutes for the whole test, as each one chains several waits of up to 60 seconds.
     */
    private fun test(block: suspend ComposeUiTest.() -> Unit) = runComposeUiTest(EmptyCoroutineContext, EmptyCoroutineContext, 4.minutes, block)
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var owner: QuameRiaAccountStore
    private lateinit var activity: ActivityController<MainActivity>
    /**
     * Looked up on each access from the current activity's ViewModelStore, so it returns the
     * activity's own instance but needs home to have run first.
     */
    private val vm get() = ViewModelProvider.create(activity.get())[BusinessStarterViewModel::class]
    private val workspace get() = owner.current()!!.workspace!!.id

    /**
     * Polls for up to 60 seconds for any node with the text; with substring, the text need only be
     * contained.
     */
    private fun ComposeUiTest.shows(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 60_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Opens the app at home for a new business of [sector]. */
    private fun ComposeUiTest.home(sector: BusinessSector = BusinessSector.RETAIL) {
        owner = signedInOwner(sector)
        // The terms were accepted in an earlier session.
        runBlocking {
            // The controller runs in runBlocking's scope; its state is awaited until checked and
            // not loading before accept, and the await blocks until accept reports back.
            val legal = LegalComplianceController(owner, this).apply { bind(owner.current()!!.id) }
            withTimeout(10_000) { legal.state.first { it.checked && !it.loading } }
            CompletableDeferred<Boolean>().also { done -> legal.accept { done.complete(it) } }.await()
        }
        StandIn.setPlan(workspace, "IMPULSA", capabilities = emptyList())
        // Marks the permission introduction as completed so it does not open over home.
        app.getSharedPreferences("quameria_permission_intro_56", 0).edit().putBoolean("completed", true).commit()
        // A zero animator scale keeps animations from delaying the waits.
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // MainActivity's content goes into this ComposeUiTest's setContent so the finders see it;
        // detach clears the hook after each test.
        ActivityContent.attach = { content -> setContent(content) }
        // The app process starts with that session on the device.
        (app as BusinessStarterApplication).container = AppContainer(app)
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        // Home is ready once "Actividad reciente" is shown.
        shows("Actividad reciente")
    }

    /** Runs one of the view model's jobs (an inventory action or a food command) and waits for its answer. */
    private fun <T> answer(start: ((Result<T>) -> Unit) -> Unit): T {
        // The callback may run on another thread, so the result is handed over through a latch.
        val latch = CountDownLatch(1); var result: Result<T>? = null
        start { result = it; latch.countDown() }
        // assertTrue fails the test if no answer arrives within 20 seconds; getOrThrow rethrows a
        // failed result.
        assertTrue(latch.await(20, TimeUnit.SECONDS))
        return result!!.getOrThrow()
    }

    /**
     * Creates a merchandise item in family General and returns its id, then adds 5_000
     * stock_micro, i.e. 5 units: in the count test, 5 plus 10 bought, less 1 sold and 2 broken,
     * leaves 12_000.
     */
    private fun item(name: String) = answer<String?> { done -> vm.inventoryAction(InventoryAction.Create(CatalogDraft(name, ItemType.MERCHANDISE, "unidad", 0,
        CommercialDetails(family = "General", classificationId = "GEN-GEN-GEN")))) { done(it) } }!!
        .also { id -> answer<String?> { done -> vm.inventoryAction(InventoryAction.Adjust(QuickAdjustment(id, true, 5_000, AdjustmentReason.DIFFERENCE, "Inicial")), done) } }

    /** Buys [units] of each item at $0.50 through Compras' purchase request, its review setting the sale price to $1.25. */
    private fun buy(vararg units: Pair<String, String>) = answer<String> { done -> vm.food.submit("inventory.purchase.create", JSONObject()
        .put("lines", JSONArray(units.map { (id, quantity) -> JSONObject().put("itemId", id).put("warehouseId", "wh-main").put("quantity", quantity).put("unitCost", "0.50") }))
        .put("priceUpdates", JSONArray(units.map { (id, _) -> JSONObject().put("item_id", id).put("unit_price_cents", 125).put("expected_price_version", 1).put("expected_price_cents", 0) })), done) }

    /** Sells one unit of each item at the point of sale (Ventas), in a shift opened with no fund. */
    private fun ComposeUiTest.sell(vararg ids: String) {
        go("Ventas")
        openShift("0")
        // The plus button of the last id appearing shows that the sale catalog has loaded those
        // items.
        waitUntil(timeoutMillis = 60_000) { onAllNodesWithTag("vender-plus-${ids.last()}").fetchSemanticsNodes().isNotEmpty() }
        ids.forEach { onNodeWithTag("vender-plus-$it").performClick() }
        click("Efectivo")
        // Pays in cash and submits; "Venta registrada" confirms the sale.
        onNodeWithTag("vender.submit").performClick()
        shows("Venta registrada")
    }

    /**
     * Reads stock_micro straight from the workspace's items rows in Cloud, apart from the app's
     * own state; 1 unit is 1_000.
     */
    private fun stock(id: String) = operations(Cloud.workspaces.getValue(workspace)).rows("items").single { it.getString("id") == id }.getLong("stock_micro")

    /**
     * runCatching lets nodes outside a scrolling container be used where they are.
     */
    private fun SemanticsNodeInteraction.shown() = apply { runCatching { performScrollTo() } }
    /**
     * isSelectable picks the navigation tab rather than other nodes with the same text.
     */
    private fun ComposeUiTest.tab(name: String) = onNode(hasText(name) and isSelectable()).performClick()
    /**
     * Takes the last node with the text, usually the one in the newest window or menu.
     */
    private fun ComposeUiTest.click(text: String) = onAllNodesWithText(text).onLast().shown().performClick()
    private fun ComposeUiTest.type(label: String, text: String) = onNode(hasSetTextAction() and hasText(label)).shown().performTextInput(text)

    /** Opens the dropdown field [label] and takes [option] from its menu. */
    private fun ComposeUiTest.pick(label: String, option: String) {
        // Opens only the "Elegir" icon under a node containing the label, so several pickers on
        // one form are told apart.
        onNode(hasContentDescription("Elegir") and hasAnyAncestor(hasText(label))).shown().performClick()
        // Options are matched only inside a popup and with a click action, so the field's own text
        // with the same value is never taken; the wait covers the menu's loading.
        waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText(option) and hasClickAction() and hasAnyAncestor(isPopup())).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasText(option) and hasClickAction() and hasAnyAncestor(isPopup())).performClick()
    }

    @After
    fun detach() { ActivityContent.attach = null }

    @Test
    fun inventarioOpensWithoutASheet() = test {
        home()
        tab("Inventario")
        shows("Existencias, fichas y Kardex de tus artículos.")
        waitForIdle()
        // After idle, no item detail sheet is open on first entry.
        onNodeWithText("Detalle del artículo").assertDoesNotExist()
    }

    @Test
    fun itemsMadeByTapsBoughtAndSoldShowTheirStockInMiStock() = test {
        home()
        tab("Inventario")
        click("Mi stock")
        // Each item is made by taps with no stock, so its quantity comes only from the purchase
        // and sale below.
        for (name in listOf("Jabón", "Cloro")) {
            click("Agregar artículo")
            type("Nombre del artículo *", name)
            listOf("Familia *", "Grupo *", "Tipo *", "Subtipo *").forEach { pick(it, "General") }
            click("Crear artículo sin existencias")
            // The save opens the item's window; opened again from the list once the cloud has it, it reads the item's detail.
            waitUntil(timeoutMillis = 60_000) { vm.state.value.snapshot.items.any { it.name == name && it.details.syncState == "SYNCED" } }
            // Closes the window that the save opened before reopening the item from the list.
            onAllNodesWithContentDescription("Cerrar").onLast().performClick()
            click(name)
            shows("Existencia")
            onAllNodesWithContentDescription("Cerrar").onLast().performClick()
        }
        val (soap, bleach) = listOf("Jabón", "Cloro").map { name -> vm.state.value.snapshot.items.single { it.name == name }.id }
        buy(soap to "10", bleach to "6")
        sell(soap, bleach)
        // Back in the app, its replica is pulled again.
        activity.pause().stop().start().resume()
        tab("Inventario")
        click("Mi stock")
        // Jabón: 10 bought, 1 sold, 9 left; Cloro: 6 bought, 1 sold, 5 left.
        shows("9 unidad")
        shows("5 unidad")
    }

    @Test
    fun conteosListsItemsMadeWhileInventarioWasOpenWhenItFirstOpens() = test {
        home()
        tab("Inventario")
        waitForIdle()
        // Inventario reads the inventory context as it opens, before the items are made there.
        waitUntil(timeoutMillis = 60_000) { vm.food.state.value.let { it.inventoryContext != null && !it.loading } }
        // Made through the view model after that context was read, the items must still appear in
        // Conteos' picker.
        item("Jabón")
        item("Cloro")
        click("Conteos")
        // Picking each one in turn shows that both are offered.
        pick("Artículo", "Jabón")
        pick("Artículo", "Cloro")
    }

    @Test
    fun assignedCountOpensAtHomeOnItsItem() = test {
        home()
        // The inventory context is read at sign-in, before the item is made.
        waitUntil(timeoutMillis = 60_000) { vm.food.state.value.let { it.inventoryContext != null && !it.loading } }
        val bleach = item("Cloro")
        // The web assigns a count of Cloro; at home it opens by itself, on its item.
        StandIn.assignCount(workspace, bleach)
        shows("Conteo asignado")
        waitUntil(timeoutMillis = 60_000) { onAllNodes(hasText("Artículo") and hasText("Cloro")).fetchSemanticsNodes().isNotEmpty() }
        type("Cantidad contada", "3")
        click("Registrar conteo")
        // A count of 3 sets the stock to 3 × 1_000 = 3_000.
        waitUntil(timeoutMillis = 20_000) { stock(bleach) == 3_000L }
    }

    @Test
    fun confirmedWindowBetweenTwoCountsShowsItsSalesMarginAndWaste() = test {
        home()
        val soap = item("Jabón")
        // Jabón now holds 5 + 10 = 15 units, the quantity the first count records.
        buy(soap to "10")
        tab("Inventario")
        click("Conteos")
        pick("Artículo", "Jabón")
        type("Cantidad contada", "15")
        click("Registrar conteo")
        // The first count must be in the context before moving on, so it is CNT-1 in the window's
        // pickers.
        waitUntil(timeoutMillis = 20_000) { vm.food.state.value.inventoryContext?.optJSONArray("counts")?.length() == 1 }
        onAllNodesWithContentDescription("Cerrar").onLast().performClick()
        sell(soap)
        // Two broken units leave by Inventario's adjustment, "Daño / merma".
        answer<String?> { done -> vm.inventoryAction(InventoryAction.Adjust(QuickAdjustment(soap, false, 2_000, AdjustmentReason.DAMAGE, "Rotos")), done) }
        // 15 − 1 sold − 2 broken = 12 units, 12_000 stock_micro.
        waitUntil(timeoutMillis = 20_000) { stock(soap) == 12_000L }
        tab("Inventario")
        click("Conteos")
        pick("Artículo", "Jabón")
        type("Cantidad contada", "12")
        click("Registrar conteo")
        shows("Ventas entre conteos")
        click("Ventas entre conteos")
        // The two counts, CNT-1 and CNT-2, open and close the window.
        pick("Conteo de apertura", "CNT-1 · Bodega principal")
        pick("Conteo de cierre", "CNT-2 · Bodega principal")
        // The last toggle on the form is switched on before the review.
        onAllNodes(isToggleable()).onLast().performClick()
        click("Revisar intervalo")
        shows("Motivo o referencia de la revisión")
        type("Motivo o referencia de la revisión", "Cierre semanal")
        click("Confirmar conciliación")
        // 5 units at no cost and 10 at $0.50: the one sold carries $0.33 of cost, the two broken $0.66 of waste.
        shows("Intervalo conciliado")
        shows("Ventas · 1 documentos")
        shows("$1.25")
        shows("$0.33")
        // Margin: $1.25 of sale less $0.33 of cost is $0.92.
        shows("$0.92")
        shows("$0.66")
    }

    /** Harina, a resale ingredient counted in units, saved through the app's food controller. */
    private fun flour() = answer<String> { done -> vm.food.submit("food.product.save", JSONObject().put("name", "Harina").put("nature", "INGREDIENT").put("unit", "unidad").put("stockMode", "RESALE"), done) }

    @Test
    fun restaurantCountsShowTheirNumbersInTheWindowsPickers() = test {
        home(BusinessSector.FOOD_AND_BEVERAGE)
        flour()
        tab("Inventario")
        click("Conteos")
        // Two counts, 8 then 7; each waits until the list holds 1 and then 2 counts, so the second
        // is never recorded before the first has arrived.
        for ((quantity, counts) in listOf("8" to 1, "7" to 2)) {
            pick("Artículo", "Harina")
            type("Cantidad contada", quantity)
            click("Registrar conteo")
            waitUntil(timeoutMillis = 20_000) { vm.food.state.value.inventoryContext?.optJSONArray("counts")?.length() == counts }
        }
        click("Ventas entre conteos")
        // The pickers label the counts by their numbers, CNT-1 and CNT-2.
        pick("Conteo de apertura", "CNT-1 · Bodega principal")
        pick("Conteo de cierre", "CNT-2 · Bodega principal")
    }

    @Test
    fun stockHeldWithoutSalesShowsInTheHomesInventoryAssistant() = test {
        home()
        // Jabón holds 5 units and has no sales, the case listed as Sin rotación.
        item("Jabón")
        // Home again: it reloads the finance context, which carries the inventory alerts.
        tab("Inventario")
        tab("Inicio")
        shows("Alertas de inventario críticas")
        click("1 productos necesitan una estrategia")
        shows("Sin rotación")
        onNodeWithText("Jabón").assertExists()
    }

    /** Creates a catalog item in the food editor: [nature] chosen (or the first, an ingredient), every attribute N/A. */
    private fun ComposeUiTest.createFood(name: String, nature: String? = null, price: String? = null) {
        click("Nuevo producto")
        type("Nombre del ítem", name)
        nature?.let { pick("Tipo de ítem", it) }
        price?.let { type("Precio de venta", it) }
        // Every attribute is set to N/A, since creation is refused until all are chosen.
        listOf("Familia", "Grupo", "Tipo", "Clasificación").forEach { pick(it, "N/A") }
        click("Crear ítem")
        // Waits until the product is in the food context before the next creation starts.
        waitUntil(timeoutMillis = 20_000) { vm.food.state.value.context?.products?.any { it.name == name } == true }
    }

    @Test
    fun restaurantCreatesAnIngredientAndADishThenEditsTheDish() = test {
        home(BusinessSector.FOOD_AND_BEVERAGE)
        tab("Más")
        click("Catálogo")
        createFood("Queso duro")
        createFood("Pupusa de queso", "Producto elaborado", "1.25")
        // Expects the ingredient and then the dish, the order in which they were created.
        assertEquals(listOf("INGREDIENT", "FINISHED"), vm.food.state.value.context!!.products.map { it.nature })
        click("Pupusa de queso")
        click("Editar producto")
        // performTextInput appends, so the old price is cleared first; 1.50 is then expected as
        // 150 cents.
        onNode(hasSetTextAction() and hasText("Precio de venta")).performTextClearance()
        type("Precio de venta", "1.50")
        click("Guardar cambios")
        waitUntil(timeoutMillis = 20_000) { vm.food.state.value.context!!.products.single { it.name == "Pupusa de queso" }.priceCents == 150L }
    }

    @Test
    fun receivedCountedAndWastedStockShowsInTheFoodItemsHistory() = test {
        home(BusinessSector.FOOD_AND_BEVERAGE)
        flour()
        tab("Inventario")
        click("Mi stock")
        // Three actions on Harina: receive 10 with document F-10, count it down to 8, then waste
        // 1.5.
        for ((action, fields) in listOf("Ingresar" to listOf("Cantidad" to "10", "Documento o referencia" to "F-10"),
            "Contar" to listOf("Cantidad física (unidad)" to "8", "Motivo obligatorio" to "Conteo semanal"), "Merma" to listOf("Cantidad" to "1.5", "Motivo obligatorio" to "Derrame"))) {
            waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("$action · Harina")).fetchSemanticsNodes().isNotEmpty() }
            click("$action · Harina")
            fields.forEach { (label, value) -> type(label, value) }
            click("Confirmar registro")
            // The dialog has closed once "Confirmar registro" is gone, so the next action starts
            // from the list.
            waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText("Confirmar registro")).fetchSemanticsNodes().isEmpty() }
        }
        click("Historial · Harina")
        // The history names each movement: the receipt, the count reconciliation and the waste.
        shows("Compra recibida")
        shows("Conciliación de conteo")
        shows("WASTE")
    }
}
