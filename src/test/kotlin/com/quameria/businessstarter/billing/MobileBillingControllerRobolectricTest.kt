/*
 * Runs MobileBillingController against a signed-in workspace owner and checks the subscription it
 * loads through the MobileAccess gates. The owner is built when the test instance is constructed.
 * Each call to subscription builds a controller, asks it to refresh, and waits for the first state
 * that has stopped loading. A plan that is set on StandIn before that call is the one the
 * controller reads.
 */
package com.quameria.businessstarter.billing

import cloudstandin.StandIn
import cloudstandin.setPlan
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class MobileBillingControllerRobolectricTest {
    /**
     * Runs when JUnit constructs the test instance, so every test gets a new account and
     * workspace.
     */
    private val store = signedInOwner()
    private val account = store.current()!!

    private fun subscription() = runBlocking {
        // The controller uses the runBlocking scope, and its identity comes from the signed-in
        // account's user and workspace ids.
        val billing = MobileBillingController(BillingApi(store), this) { BillingIdentity(account.id, account.workspace!!.id, true) }
        billing.refresh()
        // Waits at most 10 000 ms for a state that is no longer loading, then requires that it
        // carries no error and does carry a subscription.
        withTimeout(10_000) { billing.state.first { !it.loading } }.also { assertEquals(null, it.error) }.subscription!!
    }

    @Test
    fun unpaidFreePlanRefusesPurchasesTeamAndFormalizing() {
        val sub = subscription()
        assertEquals("FREE", sub.planCode)
        assertEquals(1, sub.entitlements.maxBranches)
        // The FREE plan read from the server here is READ_ONLY, whereas a raw ACTIVE FREE map in
        // BillingRulesTest is FREE.
        assertEquals(SubscriptionPhase.READ_ONLY, MobileAccess.notice(sub).phase)
        // Adding team members and formalizing pass only on a plan that is not read-only.
        assertTrue(MobileAccess.isReadOnly(sub))
        assertFalse(MobileAccess.allows(sub, MobileFeature.PURCHASES))
    }

    @Test
    fun planSetByTheTestOpensThem() {
        // Must run before subscription(), because the controller reads the plan only when it
        // refreshes.
        StandIn.setPlan(account.workspace!!.id, "IMPULSA", capabilities = listOf("procurement.basic", "ar.basic"))
        val sub = subscription()
        assertEquals("IMPULSA", sub.planCode)
        assertEquals(SubscriptionPhase.ACTIVE, MobileAccess.notice(sub).phase)
        assertFalse(MobileAccess.isReadOnly(sub))
        assertTrue(MobileAccess.allows(sub, MobileFeature.PURCHASES))
        assertFalse(MobileAccess.allows(sub, MobileFeature.ACCOUNTING))
    }
}
