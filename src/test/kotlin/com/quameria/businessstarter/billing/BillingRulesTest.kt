/*
 * Checks BillingContract.subscription, which turns a raw answer map into a subscription, and the
 * MobileAccess gates that read it. raw builds a valid FREE answer for workspace ws-1, and each
 * test adds or removes keys to reach one case. The parsed subscription then goes to
 * MobileAccess.notice, allows, isReadOnly and isErp. Copies with a changed status, accessMode,
 * planCode or capabilities show how each field moves a gate.
 */
package com.quameria.businessstarter.billing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class BillingRulesTest {
    /**
     * Map plus replaces keys that are already present, so an extra pair such as additionalSeats to
     * 3 overrides the default 0 instead of adding a second entry.
     */
    private fun raw(plan: String = "FREE", vararg extra: Pair<String, Any?>) = mapOf<String, Any?>(
        "workspaceId" to "ws-1", "planCode" to plan, "planName" to plan.lowercase(), "status" to "ACTIVE",
        "additionalSeats" to 0,
        "entitlements" to mapOf("maxUsers" to 2, "maxBranches" to 1, "maxWarehouses" to 1, "storageMb" to 100L, "dteMonthly" to 0),
    ) + extra

    @Test
    fun contractParsesAFreePlan() {
        val sub = BillingContract.subscription(raw(), "ws-1")
        assertEquals("FREE", sub.planCode)
        assertEquals(1, sub.entitlements.maxBranches)
        assertEquals(null, sub.capabilities)
        assertEquals(SubscriptionPhase.FREE, MobileAccess.notice(sub).phase)
    }

    @Test
    fun contractRejectsForeignUnknownAndMalformedAnswers() {
        // Each line breaks one rule: a workspace id that differs from the one asked for, an
        // unknown plan code, more seats than the test allows, and a fractional seat count.
        assertThrows(IllegalArgumentException::class.java) { BillingContract.subscription(raw(), "ws-2") }
        assertThrows(IllegalArgumentException::class.java) { BillingContract.subscription(raw("GOLD"), "ws-1") }
        assertThrows(IllegalArgumentException::class.java) { BillingContract.subscription(raw("FREE", "additionalSeats" to 3), "ws-1") }
        assertThrows(IllegalArgumentException::class.java) { BillingContract.subscription(raw("FREE", "additionalSeats" to 1.5), "ws-1") }
        // Removing entitlements entirely throws IllegalStateException, while a null limit inside
        // entitlements throws IllegalArgumentException.
        assertThrows(IllegalStateException::class.java) { BillingContract.subscription(raw() - "entitlements", "ws-1") }
        val noLimits = raw() + ("entitlements" to mapOf("maxUsers" to 2, "maxBranches" to null, "maxWarehouses" to 1, "storageMb" to 1L, "dteMonthly" to 0))
        assertThrows(IllegalArgumentException::class.java) { BillingContract.subscription(noLimits, "ws-1") }
        // accessMode ADMIN is refused; FULL is accepted further down.
        assertThrows(IllegalArgumentException::class.java) { BillingContract.subscription(raw("FREE", "accessMode" to "ADMIN"), "ws-1") }
    }

    @Test
    fun accessGatesFollowPlanStatusAndCapabilities() {
        val free = BillingContract.subscription(raw(), "ws-1")
        assertFalse(MobileAccess.allows(free, MobileFeature.PURCHASES))
        // With no subscription at all, no feature is allowed.
        assertFalse(MobileAccess.allows(null, MobileFeature.PURCHASES))
        val impulsa = BillingContract.subscription(raw("IMPULSA"), "ws-1")
        assertTrue(MobileAccess.allows(impulsa, MobileFeature.PURCHASES))
        assertFalse(MobileAccess.allows(impulsa, MobileFeature.ERP))
        // PAST_DUE closes PURCHASES unless accessMode is FULL.
        assertFalse(MobileAccess.allows(impulsa.copy(status = "PAST_DUE"), MobileFeature.PURCHASES))
        assertTrue(MobileAccess.allows(impulsa.copy(status = "PAST_DUE", accessMode = "FULL"), MobileFeature.PURCHASES))
        // Status is matched without regard to case, since lowercase suspended still counts as
        // read-only.
        assertTrue(MobileAccess.isReadOnly(impulsa.copy(status = "suspended")))
        // An explicit capability list opens a feature even on FREE: procurement.basic opens
        // PURCHASES, but not RECEIVABLES.
        val listed = BillingContract.subscription(raw("FREE", "capabilities" to listOf("procurement.basic")), "ws-1")
        assertTrue(MobileAccess.allows(listed, MobileFeature.PURCHASES))
        assertFalse(MobileAccess.allows(listed, MobileFeature.RECEIVABLES))
        // An ERP capability marks even a plan code outside the FREE, IMPULSA set as ERP.
        assertTrue(MobileAccess.isErp(impulsa.copy(planCode = "LEGACY_EMPRESA", capabilities = setOf("channel.erp_web"))))
    }
}
