/*
 * Checks LegalComplianceController against a signed-in owner. The controller runs in each test's
 * runBlocking scope, is bound to the account id, and is awaited until the status has been checked
 * and nothing is loading. Each action reports a Boolean through a callback, which done turns into
 * a suspending value before state is inspected.
 */
package com.quameria.businessstarter.legal

import com.quameria.businessstarter.billing.signedInOwner
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class LegalComplianceControllerRobolectricTest {
    private val store = signedInOwner()

    private fun legal(block: suspend (LegalComplianceController) -> Unit) = runBlocking {
        val legal = LegalComplianceController(store, this)
        legal.bind(store.current()!!.id)
        withTimeout(10_000) { legal.state.first { it.checked && !it.loading } }
        block(legal)
    }

    private suspend fun done(start: ((Boolean) -> Unit) -> Unit) = CompletableDeferred<Boolean>().also { d -> start { d.complete(it) } }.await()

    @Test
    fun acceptThenStatusIsAccepted() = legal { legal ->
        assertFalse(legal.state.value.accepted)
        // The terms hash is a hex SHA-256 string of 64 characters.
        assertEquals(64, legal.state.value.terms.sha256.length)
        assertTrue(done { legal.accept(it) })
        assertEquals("Aceptación registrada.", legal.state.value.infoMessage)
        // refresh reloads the status, and the reloaded state must report both the acceptance and
        // its time.
        legal.refresh()
        val status = withTimeout(10_000) { legal.state.first { !it.loading } }
        assertTrue(status.accepted)
        assertNotNull(status.acceptedAt)
    }

    @Test
    fun deletionRequestIsRecorded() = legal { legal ->
        assertFalse(done { legal.requestDeletion("ELIMINAR", false, it) })
        // With false as the second argument, the request is refused and an action error is set.
        assertNotNull(legal.state.value.actionError)
        // The same text with the flag set to true is accepted. The state then shows REQUESTED with
        // a request time.
        assertTrue(done { legal.requestDeletion("ELIMINAR", true, it) })
        assertEquals("REQUESTED", legal.state.value.deletionStatus)
        assertNotNull(legal.state.value.deletionRequestedAt)
    }
}
