/*
 * Runs the view model end to end against StandIn: registration, login, business creation, a credit
 * sale and a payment, then logout. Every view-model call returns at once and its work finishes in
 * the background, so each step polls the view model's state with waitFor before the next call. The
 * container's repository and account store are shared with the view model, so the test writes a
 * sale straight into the repository and the view model's snapshot then shows its effect.
 */
package com.quameria.businessstarter.ui

import android.content.Context
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import cloudstandin.StandIn
import com.quameria.businessstarter.auth.RegistrationInput
import com.quameria.businessstarter.data.AppContainer
import com.quameria.businessstarter.data.BusinessSetupInput
import com.quameria.businessstarter.data.ItemInput
import com.quameria.businessstarter.data.SaleInput
import com.quameria.businessstarter.data.SaleLineInput
import com.quameria.businessstarter.shared.BusinessProfileAnswers
import com.quameria.businessstarter.shared.BusinessSector
import com.quameria.businessstarter.shared.FormalStatus
import com.quameria.businessstarter.shared.ItemType
import com.quameria.businessstarter.shared.PaymentMethod
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BusinessStarterViewModelRobolectricTest {
    /**
     * Polls every 50 ms for up to 20 seconds; on timeout check throws IllegalStateException with
     * the given label, so a stuck step names itself in the failure.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    @Test
    fun registerLoginCreateBusinessTakeACustomerPaymentAndLogout() {
        // StandIn.start() runs before the container is built, since registration, login and
        // workspace creation below all go through it.
        StandIn.start()
        val container = AppContainer(ApplicationProvider.getApplicationContext<Context>())
        // A fresh ViewModelStore gives this test its own instance, built by the same factory the
        // app uses from the container's repository, account store and food pending store.
        val vm = ViewModelProvider.create(ViewModelStore(), BusinessStarterViewModel.factory(container.repository, container.accountStore, container.foodPendingStore))[BusinessStarterViewModel::class]
        val email = "vm${System.nanoTime()}@example.com"

        // Empty credentials are refused with a message in state, and nothing is sent for them.
        vm.login("", "")
        waitFor("login refusal") { vm.state.value.error == "Escribe tu correo y tu contraseña." }
        // Registration needs a department code and a district code, so the geo list must load
        // first; the first department and its first district are used.
        vm.reloadGeo()
        waitFor("geo") { vm.state.value.geo.isNotEmpty() }
        val department = vm.state.value.geo.first()
        vm.register(RegistrationInput("Rosa", "", "Pérez", "", email, "Clave#2024", department.code, department.districts.first().code))
        // Registration leaves the account unverified and only sets the verification e-mail; login
        // below is what sets the account.
        waitFor("registration") { vm.state.value.registrationVerificationEmail != null }
        vm.login(email, "Clave#2024")
        waitFor("account") { vm.state.value.account?.email == email }

        vm.createBusiness(BusinessSetupInput("Tienda Rosa", FormalStatus.INFORMAL, BusinessSector.RETAIL, BusinessProfileAnswers(), null))
        // Both conditions are needed: phase SUCCESS alone does not yet mean the local snapshot has
        // the organization.
        waitFor("bootstrap") { vm.bootstrap.value.phase == "SUCCESS" && vm.state.value.snapshot.organization != null }
        assertEquals("Tienda Rosa", vm.state.value.snapshot.organization?.name)
        // The local organization takes the id of the cloud workspace.
        assertEquals(vm.state.value.account?.workspace?.id, vm.state.value.snapshot.organization?.id)
        vm.completeBootstrap()

        // A customer registered as Customers47Screen sends it, a credit sale for it, then a payment.
        val customer = JSONObject().put("person_type", "NATURAL").put("legal_name", "Diana Flores").put("trade_name", "")
            .put("country_code", "SV").put("identity_intent", "COMMERCIAL_RELATIONSHIP").put("identities", JSONArray())
        // The returned mobile_customer_id is the id the local sale and the snapshot's customer
        // list use for this customer.
        val customerId = runBlocking { vm.customersRequest("POST", "/registration", JSONObject().put("customer", customer), null) }.getString("mobile_customer_id")
        runBlocking {
            container.repository.addItem(ItemInput("Entrega", ItemType.SERVICE, "servicio", 300, 0, 0, false))
            // The item costs 300 cents and the line quantity is 4_000; the balance of 1_200 cents
            // expected below means four units, 4 × 300, sold on credit.
            container.repository.createSale(SaleInput(customerId, listOf(SaleLineInput(container.repository.loadSnapshot().items.single().id, 4_000)), PaymentMethod.CREDIT))
        }
        fun balance() = vm.state.value.snapshot.customers.firstOrNull { it.id == customerId }?.balanceCents
        // The sale was written into the repository directly, so pulse makes the view model reload
        // before the balance can show.
        vm.pulse()
        waitFor("credit balance") { balance() == 1_200L }
        // A 400-cent cash payment against 1_200 leaves 800.
        vm.customerPayment(customerId, 400, PaymentMethod.CASH)
        waitFor("payment") { balance() == 800L }

        vm.logout()
        waitFor("logout") { vm.state.value.account == null }
        // Logout clears both the signed-in account and the local organization.
        assertNull(container.accountStore.current())
        assertNull(runBlocking { container.repository.loadSnapshot() }.organization)
    }
}
