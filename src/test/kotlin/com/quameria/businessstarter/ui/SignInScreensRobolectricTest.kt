package com.quameria.businessstarter.ui

import android.app.Application
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.test.core.app.ApplicationProvider
import cloudstandin.AuthRoutes
import cloudstandin.Cloud
import cloudstandin.StandIn
import com.quameria.businessstarter.auth.AuthenticatorEnrollment
import com.quameria.businessstarter.auth.AuthenticatorUiState
import com.quameria.businessstarter.auth.QuameRiaAccountStore
import com.quameria.businessstarter.auth.RegistrationInput
import com.quameria.businessstarter.legal.LegalComplianceController
import com.quameria.businessstarter.sync.CloudSyncStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// BusinessStarterViewModel does not compile yet (vender, cloud repository): each screen is driven
// here with lambdas over the real QuameRiaAccountStore against the stand-in server.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class SignInScreensRobolectricTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val store = QuameRiaAccountStore(app).also { StandIn.start() }
    private val email = "ana${System.nanoTime()}@example.com"
    private val geo = runBlocking { store.geo() }

    /**
     * Returns login's result, which the profile test passes to its screen as the account.
     */
    private fun signUp() = runBlocking {
        val department = geo.first()
        store.register(RegistrationInput("Ana", "", "López", "", email, "Clave#2024", department.code, department.districts.first().code))
        store.login(email, "Clave#2024")
    }

    /** Runs a store call as the view model would; a failure becomes the error text. */
    private fun <T> call(error: (String?) -> Unit, block: suspend () -> T) =
        runBlocking { runCatching { block() } }.onFailure { error(it.message) }.onSuccess { error(null) }

    /**
     * The error is held in Compose state, so a failed call redraws the screen with its message.
     * register's result is passed to onVerification, and acknowledging it passes null back.
     */
    private fun authScreen(test: androidx.compose.ui.test.ComposeUiTest, verification: () -> String?, onVerification: (String?) -> Unit) {
        var error by mutableStateOf<String?>(null)
        test.setContent {
            AuthScreen(
                geo, false, null, {}, false, null, verification(),
                onRegister = { input -> call({ error = it }) { onVerification(store.register(input)) } },
                onLogin = { e, p -> call({ error = it }) { store.login(e, p) } },
                onResendVerification = {}, onAcknowledgeVerification = { onVerification(null) },
                onMicrosoft = {}, onGoogle = {}, onCompleteMicrosoft = {}, onCompleteMicrosoftCreate = {}, error = error,
            )
        }
    }

    @Test
    fun newUserRegistersThenLogsIn() = runComposeUiTest {
        var verification by mutableStateOf<String?>(null)
        authScreen(this, { verification }) { verification = it }
        sendRegistration("Ana", "López", email, "Clave#2024", geo)
        // A non-null verification value is expected to switch the screen to the check-your-email
        // step.
        onNodeWithText("Revisa tu correo").assertExists()
        onNodeWithText("Ya verifiqué mi correo").performClick()
        // Only the password is typed, so the login relies on the email kept from registration.
        onNodeWithText("Contraseña").performTextInput("Clave#2024")
        onNodeWithText("Entrar").performClick()
        // The account name joins the first name and first surname given at registration.
        assertEquals("Ana López", store.current()?.name)
    }

    @Test
    fun emptyEmailOrWrongPasswordShowsTheScreensMessage() = runComposeUiTest {
        signUp()
        // Logging out first leaves no current account, so the final null check proves the wrong
        // password did not sign in.
        runBlocking { store.logout() }
        authScreen(this, { null }) {}
        onNodeWithText("Entrar").performClick()
        // With both fields empty, the screen shows its own message.
        onNodeWithText("Escribe tu correo y tu contraseña.").assertExists()
        onNodeWithText("Correo").performTextInput(email)
        onNodeWithText("Contraseña").performTextInput("Otra#2024x")
        onNodeWithText("Entrar").performClick()
        // The wrong password reaches the store, and its failure message is shown through call.
        onNodeWithText("El correo o la contraseña no son correctos.").assertExists()
        assertNull(store.current())
    }

    @Test
    fun userAcceptsTheTerms() = runComposeUiTest {
        signUp()
        // The controller is bound to the signed-in user's id before the screen reads its state.
        val legal = LegalComplianceController(store, CoroutineScope(Dispatchers.IO))
        legal.bind(store.current()!!.id)
        setContent {
            val state by legal.state.collectAsState()
            LegalConsentScreen(state, { legal.accept() }, legal::refresh, {})
        }
        // The box is ticked only after the controller has finished its first check.
        waitUntil(timeoutMillis = 10_000) { legal.state.value.checked && !legal.state.value.loading }
        onNodeWithText("He leído y acepto los términos y el aviso de privacidad.").performClick()
        onNodeWithText("Aceptar y continuar").performClick()
        waitUntil(timeoutMillis = 10_000) { legal.state.value.accepted }
    }

    @Test
    fun userFillsThePersonalProfile() = runComposeUiTest {
        val account = signUp()
        // The account comes from signUp, and the profile update goes straight to the store.
        setContent { PersonalProfileScreen(account, geo, { input -> call({}) { store.updateProfile(input) } }, {}, false, null, {}) }
        onNodeWithText("Segundo apellido (opcional)").performTextInput("Reyes")
        onNodeWithText("Guardar y continuar").performClick()
        // The full name now ends with the second surname typed into the form.
        assertEquals("Ana López Reyes", store.current()?.profile?.fullName)
    }

    @Test
    fun ownerCreatesTheBusinessAndTheBootstrapFinishes() = runComposeUiTest {
        signUp()
        // The workspace is null right after signUp, so the onboarding form shows first. When
        // createWorkspace returns, the state change swaps in the bootstrap screen with a fixed
        // SUCCESS state.
        var workspace by mutableStateOf(store.current()?.workspace)
        var entered = false
        setContent {
            // The screens are given the application as LocalContext.
            CompositionLocalProvider(LocalContext provides app) {
                workspace?.let { MobileBootstrapScreen(it.name, MobileBootstrapUiState(true, "SUCCESS"), {}, { entered = true }, {}) }
                    ?: OnboardingScreen({ input -> call({}) { workspace = store.createWorkspace(input).workspace } }, false)
            }
        }
        // The first press has no business name, so the form refuses it with its message.
        onNodeWithText("Crear mi negocio").performScrollTo().performClick()
        onNodeWithText("Escribe el nombre del negocio.").assertExists()
        onNodeWithText("Nombre del negocio").performTextInput("Pupusería Ana")
        onNodeWithText("Crear mi negocio").performScrollTo().performClick()
        // No sector was chosen in the form, so RETAIL is the sector the created workspace is
        // expected to get.
        assertEquals("RETAIL", store.current()?.workspace?.sector)
        onNodeWithText("Pupusería Ana").assertExists()
        onNodeWithText("Ir a Mi Negocio").performClick()
        assertTrue(entered)
    }

    @Test
    fun authenticatorAsksForAndAcceptsACode() = runComposeUiTest {
        signUp()
        var auth by mutableStateOf(AuthenticatorUiState())
        // What the view model makes of the server's authenticator answer.
        fun answer(block: suspend () -> JSONObject) = call({ auth = auth.copy(error = it) }) {
            val json = block()
            val enrollment = json.optJSONObject("enrollment")?.let { AuthenticatorEnrollment(it.getString("factorId"), it.getString("secret"), it.getString("provisioningUri")) }
            val codes = json.optJSONArray("recoveryCodes")?.let { a -> (0 until a.length()).map(a::getString) }.orEmpty()
            auth = AuthenticatorUiState(enrolled = json.optBoolean("enrolled"), enrollment = enrollment, recoveryCodes = codes)
        }
        // The current authenticator status is loaded before the screen is drawn.
        answer { store.authenticator() }
        setContent {
            AccessRecoveryScreen(
                CloudSyncStatus(mode = "VERIFY_IDENTITY"), auth, {}, { password -> answer { store.authenticator("enroll", password = password.orEmpty()) } },
                { code, _ -> answer { store.authenticator("verify", code = code, factorId = auth.enrollment!!.factorId) } }, {}, {}, {},
            )
        }
        // The first press asks for the password, and the second sends the enroll request with it.
        onNodeWithText("Configurar autenticador").performClick()
        onNodeWithText("Confirma tu contraseña").performTextInput("Clave#2024")
        onNodeWithText("Configurar autenticador").performClick()
        val secret = AuthRoutes.data(Cloud.accountByEmail(email)!!).pending!!.second
        // The code is computed for the current 30-second step, as the authenticator app would
        // compute it.
        onNodeWithText("Código del autenticador").performTextInput(AuthRoutes.totp(secret, System.currentTimeMillis() / 30_000))
        onNodeWithText("Comprobar y entrar").performClick()
        onNodeWithText("Guarda tu acceso de respaldo").assertExists()
        // A verified code is expected to return eight recovery codes.
        assertEquals(8, auth.recoveryCodes.size)
    }
}
