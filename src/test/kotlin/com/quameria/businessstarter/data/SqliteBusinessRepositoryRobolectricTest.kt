/*
 * Drives SqliteBusinessRepository against a real SQLite file under Robolectric. Each test binds
 * workspace ws-1 and creates one business before it runs, and closes the helper afterwards. The
 * tests then write through the repository and read the outcome back through loadSnapshot,
 * loadDashboard or a raw query. Amounts are in cents and quantities in micro units, 1 000 micro to
 * one unit, so the expected numbers below can be traced from the inputs.
 */
package com.quameria.businessstarter.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.quameria.businessstarter.inventory.CatalogDraft
import com.quameria.businessstarter.inventory.CommercialDetails
import com.quameria.businessstarter.shared.BusinessProfileAnswers
import com.quameria.businessstarter.shared.BusinessSector
import com.quameria.businessstarter.shared.FormalStatus
import com.quameria.businessstarter.shared.ItemType
import com.quameria.businessstarter.shared.PaymentMethod
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SqliteBusinessRepositoryRobolectricTest {
    /**
     * Rebuilt in setUp for every test, so nothing written by one test is seen by the next.
     */
    private lateinit var repo: SqliteBusinessRepository

    @Before
    fun setUp() = runBlocking {
        // Built the way AppContainer builds it, then bound to a workspace.
        repo = SqliteBusinessRepository(ApplicationProvider.getApplicationContext<Context>().applicationContext)
        // Binding comes before createBusiness, which needs a bound workspace.
        repo.bindWorkspace("ws-1")
        repo.createBusiness(BusinessSetupInput("Tienda Sol", FormalStatus.INFORMAL, BusinessSector.RETAIL, BusinessProfileAnswers(), null))
    }

    @After
    fun tearDown() = repo.helper.close()

    /**
     * Passes only if the block fails with exactly this message; a block that succeeds gives a null
     * message, and the comparison fails.
     */
    private fun refuses(message: String, block: suspend () -> Unit) {
        val error = runCatching { runBlocking { block() } }.exceptionOrNull()
        assertEquals(message, error?.message)
    }

    /** An item with 10 units in stock at 2.00 each, priced 3.00. */
    private suspend fun stockedItem(name: String = "Café"): String {
        // Price 300 and cost 200 cents, 10 000 micro units on hand, giving a stock value of 10 ×
        // 200 = 2 000 cents.
        repo.addItem(ItemInput(name, ItemType.MERCHANDISE, "unidad", 300, 200, 10_000, true))
        return repo.loadSnapshot().items.single { it.name == name }.id
    }

    private suspend fun customer(name: String): String {
        repo.addCustomer(name, null)
        return repo.loadSnapshot().customers.single { it.name == name }.id
    }

    @Test
    fun businessAndCatalogShowInSnapshot() = runBlocking {
        // createCatalog returns the new item's id, which is used to find Pan in the snapshot.
        val id = repo.createCatalog(CatalogDraft("Pan", ItemType.MERCHANDISE, "unidad", 75, CommercialDetails(family = "Panadería")))
        stockedItem()
        val snapshot = repo.loadSnapshot()
        assertEquals("Tienda Sol", snapshot.organization?.name)
        assertTrue(snapshot.capabilities.isNotEmpty())
        val pan = snapshot.items.single { it.id == id }
        // The generated SKU takes its prefix from the family Panadería.
        assertTrue(pan.details.sku.startsWith("ART-PANAD-"))
        assertEquals(10_000L to 2_000L, snapshot.items.single { it.name == "Café" }.let { it.stockMicro to it.stockValueCents })
        refuses("Escribe el nombre del negocio.") {
            repo.createBusiness(BusinessSetupInput(" ", FormalStatus.INFORMAL, BusinessSector.RETAIL, BusinessProfileAnswers(), null))
        }
        // Only one business is allowed, and setUp has already created it.
        refuses("Ya existe un negocio configurado en este dispositivo.") {
            repo.createBusiness(BusinessSetupInput("Otra", FormalStatus.INFORMAL, BusinessSector.RETAIL, BusinessProfileAnswers(), null))
        }
        refuses("El nombre es obligatorio.") { repo.addCustomer("", null) }
    }

    @Test
    fun salesMoveStockCashAndReceivablesAndPaymentsSettleOldestFirst() = runBlocking {
        val item = stockedItem()
        val ana = customer("Ana")
        // A cash session is opened first so that the cash sale has one to be recorded in.
        repo.openCashSession(0)
        // Two units in cash at 300 give one cash movement of 600. The two credit sales of one and
        // three units give Ana a balance of 300 + 900 = 1 200. Stock falls from 10 to 4 units,
        // that is 4 000 micro.
        repo.createSale(SaleInput(null, listOf(SaleLineInput(item, 2_000)), PaymentMethod.CASH))
        repo.createSale(SaleInput(ana, listOf(SaleLineInput(item, 1_000)), PaymentMethod.CREDIT))
        Thread.sleep(5) // distinct created_at, so "oldest" is well defined
        repo.createSale(SaleInput(ana, listOf(SaleLineInput(item, 3_000)), PaymentMethod.CREDIT))
        var snapshot = repo.loadSnapshot()
        assertEquals(4_000L, snapshot.items.single().stockMicro)
        assertEquals(listOf(600L), snapshot.cashMovements.map { it.amountCents })
        assertEquals(1_200L, snapshot.customers.single().balanceCents)
        // 1 201 is one cent above the 1 200 owed.
        refuses("El abono supera el saldo pendiente.") { repo.recordCustomerPayment(ana, 1_201, PaymentMethod.CASH) }
        // Five units are asked for while four remain.
        refuses("Café: existencia disponible insuficiente (considerando reservas).") {
            repo.createSale(SaleInput(null, listOf(SaleLineInput(item, 5_000)), PaymentMethod.CASH))
        }

        // 400 pays the 300 in full and 100 of the 900, leaving 0 and 800. Cash is 600 + 400 = 1
        // 000.
        repo.recordCustomerPayment(ana, 400, PaymentMethod.CASH)
        snapshot = repo.loadSnapshot()
        // The older 300 is paid in full before the newer 900 is touched.
        assertEquals(listOf(0L, 800L), snapshot.receivables.map { it.outstandingCents })
        assertEquals(1_000L, snapshot.cashMovements.sumOf { it.amountCents })
    }

    @Test
    fun aRecipeMayNotLeadBackToItsOwnArticle() = runBlocking {
        repo.addItem(ItemInput("Salsa", ItemType.PREPARED, "unidad", 300, 0, 0, false))
        repo.addItem(ItemInput("Base", ItemType.PREPARED, "unidad", 0, 0, 0, false))
        val (salsa, base) = repo.loadSnapshot().items.let { items -> items.single { it.name == "Salsa" }.id to items.single { it.name == "Base" }.id }
        // Salsa now uses Base, so Base may not use Salsa; that would be a cycle.
        repo.saveRecipe(salsa, listOf(RecipeComponentInput(base, 1_000)), null)
        refuses("Un componente no puede llevar este artículo en su receta.") { repo.saveRecipe(base, listOf(RecipeComponentInput(salsa, 1_000)), null) }
    }

    @Test
    fun creditPurchaseAndSupplierPayment() = runBlocking {
        val item = stockedItem()
        // Five units at 250 cents cost 1 250 on credit. Stock rises to 15 units and its value to 2
        // 000 + 1 250 = 3 250.
        repo.createPurchase(
            PurchaseInput(null, SupplierDraft("Mayorista", "7000-0000"), false, PurchaseDocumentType.FACTURA, "F-1",
                listOf(PurchaseLineInput(item, 5_000, 250)), PaymentMethod.CREDIT)
        )
        var snapshot = repo.loadSnapshot()
        val supplier = snapshot.suppliers.single()
        assertEquals(1_250L, supplier.balanceCents)
        assertEquals(15_000L to 3_250L, snapshot.items.single().let { it.stockMicro to it.stockValueCents })
        refuses("El pago supera el saldo pendiente.") { repo.recordSupplierPayment(supplier.id, 1_251, PaymentMethod.TRANSFER) }
        // Paying 1 000 of the 1 250 leaves 250 outstanding on document F-1.
        repo.recordSupplierPayment(supplier.id, 1_000, PaymentMethod.TRANSFER)
        snapshot = repo.loadSnapshot()
        assertEquals(250L, snapshot.payables.single().outstandingCents)
        assertEquals("F-1", snapshot.payables.single().documentNumber)
    }

    @Test
    fun cashSessionCountsExpensesAndDifference() = runBlocking {
        // A negative opening float is refused before any session exists.
        refuses("El fondo inicial no puede ser negativo.") { repo.openCashSession(-1) }
        repo.openCashSession(10_000)
        refuses("Ya existe una caja abierta.") { repo.openCashSession(0) }
        // A cash expense with an empty category is stored as Otros.
        repo.addExpense("Bolsas", "", 1_500, PaymentMethod.CASH)
        // Expected closing is 10 000 − 1 500 = 8 500, against 8 300 counted.
        repo.closeCashSession(8_300, null)
        val snapshot = repo.loadSnapshot()
        assertEquals(null, snapshot.cashSession)
        assertEquals("Otros", snapshot.expenses.single().category)
        // Closing figures are read straight from the table, because the snapshot no longer shows a
        // closed session.
        val close = repo.helper.readableDatabase.rawQuery(
            "SELECT expected_closing_cents,counted_closing_cents FROM cash_sessions", null
        ).use { it.moveToFirst(); it.getLong(0) to it.getLong(1) }
        assertEquals(8_500L to 8_300L, close)
    }

    @Test
    fun dashboardTotalsForRange() = runBlocking {
        val item = stockedItem()
        val from = System.currentTimeMillis() - 1_000
        // A card sale of two units gives sales of 600 and cost of 400. With the 250 expense, the
        // result is 600 − 400 − 250 = −50.
        repo.createSale(SaleInput(null, listOf(SaleLineInput(item, 2_000)), PaymentMethod.CARD))
        repo.addExpense("Luz", "Servicios", 250, PaymentMethod.TRANSFER)
        val to = System.currentTimeMillis() + 1_000
        val report = repo.loadDashboard(from, to)
        assertEquals(listOf(600L, 400L, 250L), listOf(report.salesCents, report.costCents, report.expensesCents))
        assertEquals(-50L, report.operatingResultCents)
        // A range that starts after the sale contains no sales.
        assertEquals(0L, repo.loadDashboard(to, to + 86_400_000).salesCents)
        // A range whose start is later than its end is refused.
        refuses("El rango de fechas no es válido.") { repo.loadDashboard(to, from) }
    }
}
