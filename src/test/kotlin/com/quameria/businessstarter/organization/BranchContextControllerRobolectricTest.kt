package com.quameria.businessstarter.organization

import cloudstandin.StandIn
import cloudstandin.setPlan
import com.quameria.businessstarter.billing.signedInOwner
import kotlinx.coroutines.CompletableDeferred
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
class BranchContextControllerRobolectricTest {
    private val store = signedInOwner()
    private val account = store.current()!!

    private fun branches(block: suspend (BranchContextController) -> Unit) = runBlocking {
        val branches = BranchContextController(store, this)
        branches.bind()
        withTimeout(10_000) { branches.state.first { it.context != null && !it.loading } }
        block(branches)
    }

    private suspend fun done(start: ((Result<Unit>) -> Unit) -> Unit) = CompletableDeferred<Result<Unit>>().also { d -> start { d.complete(it) } }.await()

    @Test
    fun createSwitchAndArchiveBranch() {
        // The plan must be set before branches binds, so that the first loaded context already
        // allows a second branch.
        StandIn.setPlan(account.workspace!!.id, "IMPULSA", capabilities = emptyList())
        branches { branches ->
            assertTrue(done { branches.createBranch("Centro", "Calle 1", it) }.isSuccess)
            val centro = branches.state.value.context!!.branches.single { it.name == "Centro" }
            // Two active branches: the existing matrix plus Centro.
            assertEquals(2, branches.state.value.context!!.activeBranchCount)
            assertTrue(done { branches.switchBranch(centro.id, it) }.isSuccess)
            assertEquals(centro.id, branches.state.value.context!!.operationalBranchId)
            // Switching also records the branch in MobileBranchSession under this account and
            // workspace.
            assertEquals(centro.id, MobileBranchSession.branchFor(account.id, account.workspace!!.id))
            assertTrue(done { branches.archiveBranch(centro.id, it) }.isSuccess)
            val context = branches.state.value.context!!
            assertFalse(context.branches.single { it.id == centro.id }.active)
            // Archiving the operational branch marks it inactive and leaves the matrix as the
            // operational branch.
            assertTrue(context.operationalBranch!!.matrix)
        }
    }

    @Test
    fun creatingPastThePlanCapacityIsRefused() = branches { branches ->
        assertFalse(branches.state.value.canCreate)
        // Under signedInOwner's default plan no branch can be added. The refusal's message reaches
        // both the Result and the state error, and only the original branch remains.
        val refused = done { branches.createBranch("Norte", "", it) }
        assertEquals("Tu plan ya no tiene sucursales disponibles.", refused.exceptionOrNull()?.message)
        assertEquals("Tu plan ya no tiene sucursales disponibles.", branches.state.value.error)
        assertEquals(1, branches.state.value.context!!.branches.size)
    }
}
