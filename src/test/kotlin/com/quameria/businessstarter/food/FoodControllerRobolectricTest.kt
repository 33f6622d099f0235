/*
 * Exercises FoodController against a signed-in food-and-beverage owner, sending each command
 * through submit and then reading the reloaded state. submit blocks on the command's callback. On
 * success it also waits for a new inventory context object, because a confirmed command reloads
 * both contexts and writes the inventory one last. Only then are products, recipes, productions,
 * purchases and suppliers read. Quantities travel as decimal strings and money in cents. A refused
 * command must leave the server message in state, with nothing pending and stock unchanged.
 */
package com.quameria.businessstarter.food

import androidx.test.core.app.ApplicationProvider
import cloudstandin.StandIn
import com.quameria.businessstarter.auth.QuameRiaAccountStore
import com.quameria.businessstarter.auth.RegistrationInput
import com.quameria.businessstarter.data.BusinessSetupInput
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
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class FoodControllerRobolectricTest {
    /**
     * Controller work runs on IO threads while the test thread blocks in runBlocking, so state is
     * always read across threads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var food: FoodController

    @Before
    fun setUp() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val accounts = signedInOwner(BusinessSector.FOOD_AND_BEVERAGE)
        food = FoodController(accounts, scope, AndroidFoodPendingStore(context)) {}
        food.bind()
        // bind loads asynchronously. Setup returns only once an inventory context exists.
        until { it.inventoryContext }
        Unit
    }

    @After
    fun tearDown() = scope.cancel()

    /**
     * mapNotNull keeps only the states for which pick yields a value, and the first such value is
     * returned. Waiting longer than 15 s throws.
     */
    private fun <T> until(pick: (FoodState) -> T?): T = runBlocking { withTimeout(15_000) { food.state.mapNotNull(pick).first() } }

    private fun submit(kind: String, payload: JSONObject): Result<String> = runBlocking {
        // Capturing this reference lets the wait below recognise a reloaded context by identity
        // rather than by content, which may be equal.
        val before = food.state.value.inventoryContext
        val done = CompletableDeferred<Result<String>>()
        food.submit(kind, payload, { done.complete(it) })
        // A confirmed command reloads both contexts; the inventory one is written last.
        withTimeout(15_000) { done.await() }.also { if (it.isSuccess) until { s -> s.inventoryContext?.takeIf { c -> c !== before } }; Unit }
    }

    /**
     * Every test product costs 100 cents and uses the unit "unidad". The helper returns the id the
     * server assigns.
     */
    private fun product(name: String, nature: String, mode: String) =
        submit("food.product.save", JSONObject().put("name", name).put("nature", nature).put("unit", "unidad").put("stockMode", mode).put("priceCents", 100)).getOrThrow()

    /**
     * single fails if the id is missing or repeated. The quantity comes back as a decimal string
     * such as "7".
     */
    private fun quantity(item: String) = food.state.value.context!!.products.single { it.id == item }.quantity

    /**
     * Every stock move goes to warehouse wh-main with presentation factor 1, so the quantity
     * counts as given.
     */
    private fun stock(kind: String, item: String, qty: String) =
        submit(kind, JSONObject().put("itemId", item).put("warehouseId", "wh-main").put("quantity", qty).put("reason", "prueba").put("presentationFactor", "1"))

    @Test
    fun profileAndPointOfSaleAreSet() {
        submit("food.profile.set", JSONObject().put("sector", "RESTAURANT").put("operationModes", JSONArray().put("QUICK_SALE"))).getOrThrow()
        // Whichever warehouse the context lists first becomes the point of sale's stock source.
        val warehouse = food.state.value.context!!.warehouses.first().id
        submit("food.pos.save", JSONObject().put("name", "Caja principal").put("warehouseId", warehouse)).getOrThrow()
        val context = food.state.value.context!!
        assertEquals(true, context.configured)
        assertEquals("RESTAURANT", context.sector)
        // salePoints pairs each point's name with its warehouse; only the point just saved exists.
        assertEquals(listOf("Caja principal" to warehouse), context.salePoints().map { it.name to it.warehouseId })
    }

    @Test
    fun productAndRecipeAreSaved() {
        val flour = product("Harina de maíz", "INGREDIENT", "RESALE")
        val pupusa = product("Pupusa revuelta", "FINISHED", "BATCH_FINISHED")
        // A recipe using 1.5 libra of flour yields 10 of the finished product. The id it returns
        // must then appear as that product's recipeId.
        val recipe = submit("food.recipe.save", JSONObject().put("name", "Masa").put("productItemId", pupusa).put("yieldQuantity", "10")
            .put("components", JSONArray().put(JSONObject().put("itemId", flour).put("quantity", "1.5").put("unit", "libra")))).getOrThrow()
        val context = food.state.value.context!!
        assertEquals(listOf("Harina de maíz", "Pupusa revuelta"), context.products.map { it.name })
        assertEquals(recipe, context.products.single { it.id == pupusa }.recipeId)
        assertEquals(listOf(flour to "1.5"), context.recipes.single().components.map { it.itemId to it.quantity })
    }

    @Test
    fun receiptRaisesAndWasteLowersTheBalance() {
        val cheese = product("Queso", "INGREDIENT", "RESALE")
        // 10 received minus 3 wasted leaves "7".
        stock("food.receipt", cheese, "10").getOrThrow()
        assertEquals("10", quantity(cheese))
        stock("food.waste", cheese, "3").getOrThrow()
        assertEquals("7", quantity(cheese))
    }

    @Test
    fun productionConsumesTheRecipeComponents() {
        val flour = product("Harina de maíz", "INGREDIENT", "RESALE")
        val pupusa = product("Pupusa revuelta", "FINISHED", "BATCH_FINISHED")
        stock("food.receipt", flour, "5").getOrThrow()
        // With alreadyPrepared set, producing 20 good units consumes the 2 declared units of
        // flour. That leaves 5 − 2 = 3 flour, and the finished item rises to 20.
        submit("food.production.record", JSONObject().put("productItemId", pupusa).put("warehouseId", "wh-main").put("goodQuantity", "20")
            .put("components", JSONArray().put(JSONObject().put("itemId", flour).put("quantity", "2"))).put("reason", "Turno mañana").put("alreadyPrepared", true)).getOrThrow()
        assertEquals("3", quantity(flour))
        assertEquals("20", quantity(pupusa))
        assertEquals("20", food.state.value.context!!.productions.single().good)
    }

    @Test
    fun purchasePreviewComputesWithoutStoringThenPurchaseStores() = runBlocking {
        val oil = product("Aceite", "INGREDIENT", "RESALE")
        val purchase = JSONObject().put("documentNumber", "F-001")
            .put("lines", JSONArray().put(JSONObject().put("itemId", oil).put("warehouseId", "wh-main").put("quantity", "4").put("unitCost", "2.5")))
        val done = CompletableDeferred<Result<JSONObject>>()
        // previewPurchase answers through its callback. Four units at 2.5 total "10", and the
        // line's afterQuantity is "4" because stock started at 0.
        food.previewPurchase(purchase) { done.complete(it) }
        val preview = withTimeout(15_000) { done.await() }.getOrThrow()
        assertEquals("10", preview.getString("total"))
        assertEquals("4", preview.getJSONArray("lines").getJSONObject(0).getString("afterQuantity"))
        val before = food.state.value.inventoryContext
        // A forced reload shows that the preview stored nothing: quantity stays "0" and no
        // purchase is listed.
        food.refresh()
        until { s -> s.inventoryContext?.takeIf { it !== before } }
        assertEquals("0", quantity(oil))
        assertEquals(0, food.state.value.inventoryContext!!.getJSONArray("purchases").length())
        // Sending the same payload as a command stores the purchase and raises the oil to "4".
        submit("inventory.purchase.create", purchase).getOrThrow()
        assertEquals("4", quantity(oil))
        assertEquals("F-001", food.state.value.inventoryContext!!.getJSONArray("purchases").getJSONObject(0).getString("documentNumber"))
    }

    @Test
    fun savedSupplierIsListed() {
        // The supplier has net-days terms of 30, and the stored terms come back as the integer 30.
        submit("inventory.supplier.save", JSONObject().put("profileSchema", "MOBILE_V1").put("name", "Molinos del Valle").put("tax_id", "0614-010190-101-1")
            .put("terms", JSONObject().put("type", "NET_DAYS").put("days", 30))).getOrThrow()
        val suppliers = food.state.value.inventoryContext!!.getJSONArray("suppliers")
        assertEquals("Molinos del Valle", suppliers.getJSONObject(0).getString("name"))
        assertEquals(30, suppliers.getJSONObject(0).getJSONObject("terms").getInt("days"))
    }

    @Test
    fun refusedCommandSurfacesTheServerMessage() {
        val cheese = product("Queso", "INGREDIENT", "RESALE")
        stock("food.receipt", cheese, "2").getOrThrow()
        // Wasting 5 with only 2 on hand is refused; the !! fails the test if the command was
        // accepted instead.
        val refused = stock("food.waste", cheese, "5").exceptionOrNull()!!
        assertEquals("Existencia insuficiente de Queso: hay 2.", refused.message)
        assertEquals(refused.message, food.state.value.error)
        assertNull(food.state.value.pending)
        // The stock balance stays at "2" after the refusal.
        assertEquals("2", quantity(cheese))
    }
}
