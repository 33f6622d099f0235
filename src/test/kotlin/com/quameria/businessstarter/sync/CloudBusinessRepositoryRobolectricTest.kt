package com.quameria.businessstarter.sync

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import cloudstandin.Cloud
import cloudstandin.StandIn
import cloudstandin.operations
import com.quameria.businessstarter.auth.QuameRiaAccountStore
import com.quameria.businessstarter.auth.RegistrationInput
import com.quameria.businessstarter.data.BusinessSetupInput
import com.quameria.businessstarter.data.SaleInput
import com.quameria.businessstarter.data.SaleLineInput
import com.quameria.businessstarter.data.SqliteBusinessRepository
import com.quameria.businessstarter.inventory.CatalogDraft
import com.quameria.businessstarter.inventory.CommercialDetails
import com.quameria.businessstarter.inventory.IncomingDraft
import com.quameria.businessstarter.shared.BusinessProfileAnswers
import com.quameria.businessstarter.shared.BusinessSector
import com.quameria.businessstarter.shared.FormalStatus
import com.quameria.businessstarter.shared.ItemType
import com.quameria.businessstarter.shared.PaymentMethod
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class CloudBusinessRepositoryRobolectricTest {
    private lateinit var cloud: CloudBusinessRepository
    private lateinit var workspace: String

    /** A new account and workspace, joined as AppContainer joins them. */
    @Before
    fun setUp() = runBlocking {
        StandIn.start()
        val context = ApplicationProvider.getApplicationContext<Context>()
        val store = QuameRiaAccountStore(context)
        // The nanosecond suffix keeps every registration unique.
        val email = "sync${System.nanoTime()}@example.com"
        val department = store.geo().first()
        store.register(RegistrationInput("Ana", "", "López", "", email, "Clave#2024", department.code, department.districts.first().code))
        store.login(email, "Clave#2024")
        // Credit is answered yes, matching the credit sale and receivable checked below.
        val answers = BusinessProfileAnswers(givesCredit = true)
        workspace = store.createWorkspace(BusinessSetupInput("Salón Ana", FormalStatus.INFORMAL, BusinessSector.SERVICES, answers, null)).workspace!!.id
        // The workspace id comes from the signed-in account, which now holds the workspace just
        // created.
        cloud = CloudBusinessRepository(context, SqliteBusinessRepository(context), store).apply { bindWorkspace(store.current()?.workspace?.id) }
    }

    private fun service(name: String, cents: Long) = CatalogDraft(name, ItemType.SERVICE, "unidad", cents, CommercialDetails(family = "General", category = "General"))

    @Test
    fun newWorkspaceBootstrapsIntoTheLocalSnapshot() = runBlocking {
        // On a new workspace, the first synchronize must succeed and bring the organization into
        // the local snapshot.
        assertTrue(cloud.synchronize())
        val snapshot = cloud.loadSnapshot()
        assertEquals("Salón Ana", snapshot.organization?.name)
        assertEquals(workspace, snapshot.organization?.id)
        assertEquals("SYNCED", cloud.syncStatus.value.mode)
    }

    @Test
    fun catalogClassificationsAreThereBeforeTheFirstSync() = runBlocking {
        // No synchronize has run, yet the snapshot already holds one leaf, General.
        assertEquals(listOf("General"), cloud.loadSnapshot().inventoryTaxonomy.leaves.map { it.family.label })
    }

    @Test
    fun saleAndCustomerPaymentComeBackIntoSnapshotAndDashboard() = runBlocking {
        cloud.synchronize()
        val item = cloud.createCatalog(service("Corte", 500))
        cloud.addCustomer("Marta", "7777-0000")
        val customer = cloud.loadSnapshot().customers.single { it.name == "Marta" }.id
        // The line quantity 2_000 is two units in thousandths, so at 500 cents the credit sale
        // totals 1 000.
        val sale = cloud.createSale(SaleInput(customer, listOf(SaleLineInput(item, 2_000)), PaymentMethod.CREDIT))
        // A 400 cash payment leaves 600 outstanding and puts 400 into net cash.
        cloud.recordCustomerPayment(customer, 400, PaymentMethod.CASH)
        val snapshot = cloud.loadSnapshot()
        assertEquals(1_000L, snapshot.sales.single { it.id == sale }.totalCents)
        assertEquals(600L, snapshot.receivables.single { it.customerId == customer }.outstandingCents)
        // The range 0 to Long.MAX_VALUE covers every recorded time.
        val dashboard = cloud.loadDashboard(0, Long.MAX_VALUE)
        assertEquals(1_000L, dashboard.salesCents)
        assertEquals(600L, dashboard.receivablesCents)
        assertEquals(400L, dashboard.cashNetCents)
    }

    @Test
    fun catalogItemCreatedThroughTheCoordinatorAppearsWithItsSku() = runBlocking {
        cloud.synchronize()
        val id = cloud.createCatalog(service("Tinte", 1_500))
        val item = cloud.loadSnapshot().items.single { it.id == id }
        val server = operations(Cloud.workspaces.getValue(workspace)).rows("items").single { it.getString("id") == id }
        assertTrue(item.details.sku.startsWith("ART-"))
        assertEquals(server.getString("sku"), item.details.sku)
        assertEquals(1_500L, item.salePriceCents)
        assertEquals("SYNCED", item.details.syncState)
    }

    @Test
    fun refusedCommandIsKeptAsRejectedAndNotRetried() = runBlocking {
        cloud.synchronize()
        val request = java.util.UUID.randomUUID().toString()
        // An incoming plan for an item id that does not exist, keyed by a fresh request id, is one
        // the server refuses.
        cloud.planIncoming(IncomingDraft("no-such-item", 1_000, "Proveedor", "F-1", request))
        // The refusal makes synchronize report false.
        assertFalse(cloud.synchronize())
        val notice = cloud.loadSnapshot().inventoryNotices.single { it.id == request }
        assertEquals("FAILED_PERMANENT", notice.state)
        assertEquals(1, operations(Cloud.workspaces.getValue(workspace)).received.count { it == request })
        // REVIEW mode flags that a rejected command is waiting in the snapshot.
        assertEquals("REVIEW", cloud.syncStatus.value.mode)
    }
}
