/*
 * Drives each account screen through real controllers and stores: the test wires a controller's
 * state flow into the composable, passes the controller's methods in as callbacks, clicks through
 * the screen, and then waits on the controller's state. All tests share one signed-in owner, its
 * account and workspace id, and one background scope that every controller and callback launches
 * into. Results land on that scope and not on the compose thread, so each test first waits for its
 * controller to load and waits again after each action before it asserts on the screen.
 */
package com.quameria.businessstarter.ui

import android.app.Application
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.test.core.app.ApplicationProvider
import cloudstandin.StandIn
import cloudstandin.setPlan
import com.quameria.businessstarter.auth.WorkspaceMember
import com.quameria.businessstarter.billing.BillingApi
import com.quameria.businessstarter.billing.BillingIdentity
import com.quameria.businessstarter.billing.MobileBillingController
import com.quameria.businessstarter.billing.signedInOwner
import com.quameria.businessstarter.data.BusinessSetupInput
import com.quameria.businessstarter.data.SqliteBusinessRepository
import com.quameria.businessstarter.legal.LegalComplianceController
import com.quameria.businessstarter.notifications.NotificationInbox
import com.quameria.businessstarter.organization.BranchContextController
import com.quameria.businessstarter.shared.BusinessProfileAnswers
import com.quameria.businessstarter.shared.BusinessSector
import com.quameria.businessstarter.shared.FormalStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Team, branches, plan, legal, settings and inbox screens, rendered off-screen against the stand-in.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class AccountScreensRobolectricTest {
    /**
     * signedInOwner() returns an account store that is already signed in; the two lines below fail
     * at once with a null-pointer error if it has no current account or that account has no
     * workspace.
     */
    private val store = signedInOwner()
    private val account = store.current()!!
    private val workspaceId = account.workspace!!.id
    /**
     * A SupervisorJob keeps one failed launch, such as a refused addMember, from cancelling the
     * scope for the later launches in the same test.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Each call builds and binds a new controller on the shared scope, so a test must call this
     * once and keep the result; its state stays empty until bind finishes loading.
     */
    private fun branches() = BranchContextController(store, scope).also { it.bind() }

    @Test
    fun ownerAddsATeamMemberAndDeactivatesIt() = runComposeUiTest {
        // The IMPULSA plan is set for the workspace before the controller binds, so the branch
        // context it loads already reflects that plan.
        StandIn.setPlan(workspaceId, "IMPULSA", capabilities = emptyList())
        val branches = branches()
        // These two states replace navigation: creating picks which of the two screens is
        // composed, and members is the list both screens show, replaced by whatever addMember or
        // deactivateMember returns.
        val members = mutableStateOf(emptyList<WorkspaceMember>())
        val creating = mutableStateOf(false)
        setContent {
            val context by branches.state.collectAsState()
            // On success the returned list replaces members; in both cases done gets the error
            // message, or null when addMember succeeded, so the form can show the failure or
            // close.
            if (creating.value) TeamCreateScreen(account, members.value, context.context, { creating.value = false }, { input, done ->
                scope.launch { runCatching { store.addMember(input) }.onSuccess { members.value = it }.let { done(it.exceptionOrNull()?.message) } }
            }) { creating.value = false }
            else TeamScreen(account, members.value, context.context, { creating.value = true }, {}) { id -> scope.launch { members.value = store.deactivateMember(id) } }
        }
        // Both screens read context.context, so nothing is clicked until the bound controller has
        // a branch context.
        waitUntil(timeoutMillis = 10_000) { branches.state.value.context != null }
        onNodeWithText("Agregar").performClick()
        onNodeWithText("Nombre completo").performTextInput("Luis Pérez")
        // nanoTime makes the e-mail unique on each run, so adding the member cannot clash with one
        // added by an earlier run.
        onNodeWithText("Correo").performTextInput("luis${System.nanoTime()}@example.com")
        onNodeWithText("Contraseña temporal").performTextInput("Temporal#2024")
        onNodeWithText("Agregar al equipo").performScrollTo().performClick()
        // The create screen hands control back by calling one of its close callbacks, which set
        // creating to false and bring TeamScreen back.
        waitUntil(timeoutMillis = 10_000) { !creating.value }
        onNodeWithText("Luis").assertExists()
        // The icon found by its content description only opens a confirmation; the click on the
        // text button of the same name below is the one that calls deactivateMember.
        onNodeWithContentDescription("Dar de baja").performScrollTo().performClick()
        onNodeWithText("Dar de baja").performClick()
        // The member is still listed after deactivation but no longer active, which is why the
        // wait checks active and the screen then shows "Baja".
        waitUntil(timeoutMillis = 10_000) { members.value.none { it.active && it.displayName == "Luis Pérez" } }
        onNodeWithText("Baja").assertExists()
    }

    @Test
    fun ownerCreatesSwitchesToAndArchivesABranch() = runComposeUiTest {
        StandIn.setPlan(workspaceId, "IMPULSA", capabilities = emptyList())
        val branches = branches()
        // The string selects the screen: "create" and "pick" are matched exactly, and any other
        // value, here "manage", shows the management screen.
        val step = mutableStateOf("create")
        setContent {
            val state by branches.state.collectAsState()
            when (step.value) {
                "create" -> BranchCreateScreen(state, "Tienda Ana", "INFORMAL", {}, {}) { name, address, done -> branches.createBranch(name, address, done) }
                "pick" -> BranchPickerSheetContent("Tienda Ana", state.context!!.branches.filter { it.active }, state.context!!, { branches.switchBranch(it.id) }, {}, {}, "", {}, mutableStateOf(false))
                else -> BranchManagementScreen(state, {}, {}, {}) { id, done -> branches.archiveBranch(id, done) }
            }
        }
        // canCreate turns true only once the bound controller has loaded, so the form is not
        // filled before then.
        waitUntil(timeoutMillis = 10_000) { branches.state.value.canCreate }
        onNodeWithTag("branch-create-name").performTextInput("Centro")
        onNodeWithText("Crear sucursal").performClick()
        // The workspace starts with one branch, so a count of 2 means "Centro" was saved on the
        // server and not just shown in the form.
        waitUntil(timeoutMillis = 10_000) { branches.state.value.context!!.activeBranchCount == 2 }
        onNodeWithText("Sucursal creada").assertExists()
        onNodeWithText("No se pudo crear la sucursal.").assertDoesNotExist()
        step.value = "pick"
        onNodeWithText("Centro").performClick()
        // Switching is asynchronous; the wait makes sure "Centro" is the operational branch before
        // it is archived.
        waitUntil(timeoutMillis = 10_000) { branches.state.value.context!!.operationalBranch?.name == "Centro" }
        step.value = "manage"
        onNodeWithText("Eliminar").performClick()
        onNodeWithText("Validar y archivar").performClick()
        waitUntil(timeoutMillis = 10_000) { branches.state.value.context!!.activeBranchCount == 1 }
        onNodeWithText("Eliminada").assertExists()
        // The archived branch was the operational one, so the test expects the controller to fall
        // back to the matrix branch.
        assertEquals(true, branches.state.value.context!!.operationalBranch?.matrix)
    }

    @Test
    fun planScreenShowsTheUnpaidPlanAndItsLimits() = runComposeUiTest {
        // The lambda supplies the identity each time the controller needs it: this account, this
        // workspace and a true flag.
        val billing = MobileBillingController(BillingApi(store), scope) { BillingIdentity(account.id, workspaceId, true) }
        // refresh is called before composition; the wait below covers the case where it is still
        // loading when the screen first draws.
        billing.refresh()
        setContent { BillingScreen(account, billing.state.collectAsState().value, billing::refresh) }
        waitUntil(timeoutMillis = 10_000) { billing.state.value.subscription != null }
        onNodeWithText("Tu negocio está en modo consulta").assertExists()
        onNodeWithText("UNPAID").assertExists()
        onNodeWithText("Sucursales").assertExists()
        onNodeWithText("Usuarios").assertExists()
        // onNodeWithText matches the whole text, so this needs a node whose text is exactly "3".
        onNodeWithText("3").assertExists()
        onNodeWithText("Ver mi plan").performClick()
        onNodeWithText("Conoce las diferencias entre planes").assertExists()
    }

    @Test
    fun legalScreenRefusesAnUnacknowledgedDeletionThenRequestsIt() = runComposeUiTest {
        // bind starts loading the deletion status for this account; checked and loading in the
        // wait below show when that load is done.
        val legal = LegalComplianceController(store, scope).also { it.bind(account.id) }
        setContent { LegalAccountScreen(legal.state.collectAsState().value, legal::refresh, legal::requestDeletion) {} }
        waitUntil(timeoutMillis = 10_000) { legal.state.value.checked && !legal.state.value.loading }
        // Typing the confirmation word is not enough: the first request below must fail with an
        // actionError because the acknowledgement toggle is still off.
        onNodeWithText("Escribe ELIMINAR para confirmar").performTextInput("ELIMINAR")
        onNodeWithText("Solicitar eliminación").performScrollTo().performClick()
        waitUntil(timeoutMillis = 10_000) { legal.state.value.actionError != null }
        onNodeWithText("Confirma la solicitud y la conservación de registros.").assertExists()
        // onNode fails if more than one toggleable node is on the screen, so this relies on the
        // acknowledgement being the only one.
        onNode(isToggleable()).performClick()
        onNodeWithText("Solicitar eliminación").performScrollTo().performClick()
        // A second request with the toggle on succeeds, and the status becomes REQUESTED.
        waitUntil(timeoutMillis = 10_000) { legal.state.value.deletionStatus == "REQUESTED" }
        onNodeWithText("Recibimos la solicitud y cerramos las sesiones activas.").assertExists()
    }

    @Test
    fun settingsSavesTheFiscalProfile() = runComposeUiTest {
        // The repository is bound to the signed-in owner's workspace and a business is created in
        // it before the first snapshot, so the screen starts with an organization to formalize.
        val repo = SqliteBusinessRepository(ApplicationProvider.getApplicationContext())
        runBlocking { repo.bindWorkspace(workspaceId); repo.createBusiness(BusinessSetupInput("Tienda Sol", FormalStatus.INFORMAL, BusinessSector.RETAIL, BusinessProfileAnswers(), null)) }
        val snapshot = mutableStateOf(runBlocking { repo.loadSnapshot() })
        setContent {
            // The save callback formalizes on the background scope and then reloads the snapshot
            // into state, which is what recomposes the screen and satisfies the wait below.
            SettingsScreen(snapshot.value, account, { profile -> scope.launch { repo.formalizeBusiness(profile); snapshot.value = repo.loadSnapshot() } },
                {}, {}, {}, {}, {}, {}, {}, {}, {})
        }
        onNodeWithText("NIT").performTextInput("0614-010190-101-1")
        onNodeWithText("Actividad económica").performTextInput("Venta de abarrotes")
        onNodeWithText("Dirección fiscal").performTextInput("Calle 1, San Salvador")
        onNodeWithText("Guardar datos fiscales").performScrollTo().performClick()
        waitUntil(timeoutMillis = 10_000) { snapshot.value.organization?.fiscalProfile != null }
        assertEquals("0614-010190-101-1", snapshot.value.organization!!.fiscalProfile!!.nit)
        // Saving a fiscal profile also moves the organization from INFORMAL to FORMAL.
        assertEquals(FormalStatus.FORMAL, snapshot.value.organization!!.formalStatus)
    }

    @Test
    fun inboxOpensANotification() = runComposeUiTest {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // A notification is stored for this account and workspace before the screen composes, so
        // the unread count starts at 1.
        NotificationInbox.receive(app, account.id, workspaceId, "o1", "ORDER_CREATED", "Nuevo pedido", "Pedido de Ana", "doc1")
        val opened = mutableStateOf<NotificationInbox.Item?>(null)
        // The screen gets the same application context that receive and list use, so it reads the
        // same stored notifications.
        setContent { CompositionLocalProvider(LocalContext provides app) { NotificationInboxScreen(account.id, workspaceId, {}) { opened.value = it } } }
        onNodeWithText("1 sin leer").assertExists()
        onNodeWithText("Nuevo pedido").performClick()
        // The click hands the item to the open callback at once, so documentId can be read without
        // waiting.
        assertEquals("doc1", opened.value?.documentId)
        onNodeWithText("0 sin leer").assertExists()
        // single() also checks that opening did not add or drop any stored item.
        assertTrue(NotificationInbox.list(app, account.id, workspaceId).single().opened)
    }
}
