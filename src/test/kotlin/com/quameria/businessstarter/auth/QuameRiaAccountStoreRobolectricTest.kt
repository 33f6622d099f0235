/*
 * Exercises QuameRiaAccountStore end to end on Robolectric: register, log in, log out, refresh,
 * session loss and workspace membership. Each test calls StandIn.start() before building a fresh
 * store from the application context. Most tests then go through signUp, which registers and logs
 * in one account and returns the logged-in account. Later calls such as refresh, listMembers and
 * addMember depend on that session. The session-loss test shows that a refused refresh also clears
 * current() for every call after it.
 */
package com.quameria.businessstarter.auth

import androidx.test.core.app.ApplicationProvider
import cloudstandin.StandIn
import com.quameria.businessstarter.data.BusinessSetupInput
import com.quameria.businessstarter.shared.BusinessProfileAnswers
import com.quameria.businessstarter.shared.BusinessSector
import com.quameria.businessstarter.shared.FormalStatus
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class QuameRiaAccountStoreRobolectricTest {
    private lateinit var store: QuameRiaAccountStore
    /**
     * nanoTime gives each test instance its own address, so registrations in different tests never
     * share an email.
     */
    private val email = "ana${System.nanoTime()}@example.com"

    @Before
    fun setUp() {
        // Called before the store is built, so the store starts against a started StandIn in every
        // test.
        StandIn.start()
        store = QuameRiaAccountStore(ApplicationProvider.getApplicationContext())
    }

    /**
     * Returns whatever login returns, which the tests use as the signed-in account.
     */
    private fun signUp() = runBlocking {
        // Picks Mejicanos inside San Salvador from the store's geography list; first throws if
        // either name is absent.
        val district = store.geo().first { it.name == "San Salvador" }.districts.first { it.name == "Mejicanos" }
        assertEquals("San Salvador Centro", district.municipalityName)
        // register answers with the registered email, and the test expects it to match the input
        // exactly.
        assertEquals(email, store.register(RegistrationInput("Ana", "", "López", "", email, "Clave#2024", "06", district.code)))
        store.login(email, "Clave#2024")
    }

    @Test
    fun registerLoginAndLogout() = runBlocking {
        val account = signUp()
        assertEquals("Ana López", account.name)
        assertEquals(account, store.current())
        assertTrue(store.hasRegisteredAccount())
        assertEquals(account, store.refresh())
        store.logout()
        assertNull(store.current())
        assertNull(store.refresh())
    }

    @Test
    fun wrongPasswordAndDroppedSessionAreRefused() = runBlocking {
        signUp()
        store.logout()
        // The nested runBlocking lets assertThrows, which takes a plain lambda, run the suspend
        // login.
        val wrong = assertThrows(CloudApiException::class.java) { runBlocking { store.login(email, "Otra#2024x") } }
        assertEquals("El correo o la contraseña no son correctos.", wrong.message)
        assertNull(store.current())
        store.login(email, "Clave#2024")
        // Drops the sessions for this email, so the next refresh is refused with status 401.
        StandIn.revokeSessions(email)
        val dropped = assertThrows(CloudApiException::class.java) { runBlocking { store.refresh() } }
        assertEquals(401, dropped.status)
        assertNull(store.current())
        // Once the refused refresh has cleared the session, other calls fail with the
        // sign-in-again message.
        val after = assertThrows(CloudApiException::class.java) { runBlocking { store.listMembers() } }
        assertEquals("Vuelve a iniciar sesión.", after.message)
    }

    @Test
    fun workspaceMembersAreAddedAndDeactivated() = runBlocking {
        signUp()
        val workspace = store.createWorkspace(
            BusinessSetupInput("Pupusería Ana", FormalStatus.INFORMAL, BusinessSector.FOOD_AND_BEVERAGE, BusinessProfileAnswers(), null),
        ).workspace!!
        assertEquals(workspace, store.current()?.workspace)
        assertEquals("ADMIN", workspace.role)
        val added = store.addMember(TeamMemberInput("Luis Pérez", "luis$email", "", "Cajero", "", "Temporal#1", "STANDARD", ""))
        // The owner is also listed, so the one member who is not an owner is Luis.
        val luis = added.single { !it.isOwner }
        assertTrue(luis.active)
        assertEquals(2, added.size)
        assertFalse(store.deactivateMember(luis.userId).single { it.userId == luis.userId }.active)
        // After Luis is deactivated, only the owner counts towards usedUsers, so it falls from 2
        // to 1.
        assertEquals(1, store.refresh()?.workspace?.usedUsers)
    }
}
