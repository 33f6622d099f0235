package com.quameria.businessstarter

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.ActivityContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import kotlin.time.Duration.Companion.minutes
import kotlin.coroutines.EmptyCoroutineContext
import androidx.test.core.app.ApplicationProvider
import cloudstandin.AuthRoutes
import cloudstandin.Cloud
import cloudstandin.StandIn
import cloudstandin.setPlan
import com.quameria.businessstarter.auth.QuameRiaAccountStore
import com.quameria.businessstarter.ui.sendRegistration
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

// From MainActivity as the launcher starts it (BusinessStarterApplication, the view model from AppContainer), against the
// stand-in; the activity's content is hosted by this test's Compose UI test (ActivityContent.attach).
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartRobolectricTest {
    private fun test(block: suspend ComposeUiTest.() -> Unit) = runComposeUiTest(EmptyCoroutineContext, EmptyCoroutineContext, 4.minutes, block)
    private val email = "rosa${System.nanoTime()}@example.com"
    private var opened: String? = null

    private fun ComposeUiTest.launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> {
        StandIn.start()
        // A device whose permission introduction was already answered: its dialog stays away.
        ApplicationProvider.getApplicationContext<android.app.Application>().getSharedPreferences("quameria_permission_intro_56", 0).edit().putBoolean("completed", true).commit()
        // No animations (a device setting), so the launch screen passes at once.
        Settings.Global.putFloat(ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        // This test is the device's browser: it keeps the address the app opens.
        val browser = object : UriHandler { override fun openUri(uri: String) { opened = uri } }
        ActivityContent.attach = { content -> setContent { CompositionLocalProvider(LocalUriHandler provides browser, content = content) } }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 60_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.signUpAndCreateBusiness(sector: String? = null) {
        waitForText("¿No tienes cuenta? Regístrate")
        sendRegistration("Rosa", "Pérez", email, "Clave#2024", runBlocking { QuameRiaAccountStore(ApplicationProvider.getApplicationContext()).geo() })
        waitForText("Revisa tu correo")
        onNodeWithText("Ya verifiqué mi correo").performClick()
        onNodeWithText("Contraseña").performTextInput("Clave#2024")
        onNodeWithText("Entrar").performClick()
        waitForText("He leído y acepto los términos y el aviso de privacidad.")
        onNodeWithText("He leído y acepto los términos y el aviso de privacidad.").performClick()
        onNodeWithText("Aceptar y continuar").performClick()
        // The session check that follows the acceptance can answer after "Empezar" with the welcome not yet seen, which
        // brings the welcome back: "Empezar" is tapped again until the form has stayed for half a second.
        var tapped = 0L
        var shown = 0L
        waitUntil(timeoutMillis = 60_000) {
            val now = System.currentTimeMillis()
            if (onAllNodes(hasText("Nombre del negocio")).fetchSemanticsNodes().isEmpty()) {
                shown = 0L
                if (now - tapped > 1_000 && onAllNodes(hasText("Empezar")).fetchSemanticsNodes().isNotEmpty()) {
                    onNodeWithText("Empezar").performClick()
                    tapped = now
                }
            } else if (shown == 0L) shown = now
            shown != 0L && now - shown > 500
        }
        onNodeWithText("Nombre del negocio").performTextInput("Tienda Rosa")
        sector?.let { onNodeWithContentDescription("Elegir").performClick(); onNodeWithText(it).performClick() }
        onNodeWithText("Crear mi negocio").performScrollTo().performClick()
        waitForText("Ir a Mi Negocio")
        onNodeWithText("Ir a Mi Negocio").performClick()
        waitForText("Inicio")
    }

    private fun ComposeUiTest.openSettings() {
        onNode(hasText("Más") and hasClickAction()).performClick()
        waitForText("Ventas y clientes")
        onNodeWithText("Configuración").performScrollTo().performClick()
        waitForText("Guardar datos fiscales")
    }

    private fun ComposeUiTest.logOutAndBackIn() {
        openSettings()
        onNodeWithText("Cerrar sesión").performScrollTo().performClick()
        onAllNodesWithText("Cerrar sesión").onLast().performClick()
        waitForText("Entrar")
        onNodeWithText("Correo").performTextInput(email)
        onNodeWithText("Contraseña").performTextInput("Clave#2024")
        onNodeWithText("Entrar").performClick()
        waitForText("Usar un código de recuperación")
    }

    @After
    fun detach() { ActivityContent.attach = null }

    @Test
    fun signInLinkComesBackIntoTheApp() = test {
        val activity = launch()
        waitForText("Microsoft")
        onNodeWithText("Microsoft").performClick()
        waitUntil(timeoutMillis = 60_000) { opened != null }
        // The provider's page (the stand-in's) answers the email with a redirect to the app's scheme.
        val page = URL("$opened&email=$email").openConnection() as HttpURLConnection
        page.instanceFollowRedirects = false
        activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))))
        waitForText("Continuar con Microsoft")
    }

    @Test
    fun newUserSignsUpAcceptsTheTermsCreatesABusinessAndReachesHome() = test {
        launch()
        signUpAndCreateBusiness()
        // Home of the new business: its first (matrix) branch heads the workspace.
        waitForText("Sucursal Matriz")
        onNodeWithText("Actividad reciente").assertExists()
    }

    @Test
    fun notificationExtraOpensTheInbox() = test {
        val activity = launch()
        signUpAndCreateBusiness()
        activity.newIntent(Intent().putExtra("quameria_open_notifications", true))
        waitForText("sin leer", substring = true)
    }

    @Test
    fun backFromADestinationReturnsToTheOneBefore() = test {
        val activity = launch()
        signUpAndCreateBusiness()
        onNodeWithText("Más").performClick()
        waitForText("Ventas y clientes")
        onNodeWithText("Configuración").performScrollTo().performClick()
        waitForText("Cerrar sesión")
        @Suppress("DEPRECATION") activity.get().onBackPressed()
        waitForText("Ventas y clientes")
    }

    @Test
    fun authenticatorIsEnrolledFromSettingsAndLetsTheAccountBackInWithACodeOrARecoveryCode() = test {
        launch()
        signUpAndCreateBusiness()
        openSettings()
        onNode(isToggleable() and hasAnySibling(hasText("Verificación en dos pasos"))).performScrollTo().performClick()
        onNodeWithText("Contraseña actual").performTextInput("Clave#2024")
        onNodeWithText("Configurar autenticador").performScrollTo().performClick()
        waitForText("Código de seis dígitos")
        val data = AuthRoutes.data(Cloud.accountByEmail(email)!!)
        val secret = data.pending!!.second
        // A fresh code of the key each time: the stand-in refuses a step already used.
        fun code() = AuthRoutes.totp(secret, maxOf(System.currentTimeMillis() / 30_000, data.lastStep + 1))
        onNodeWithText("Código de seis dígitos").performTextInput(code())
        onNodeWithText("Confirmar").performScrollTo().performClick()
        waitForText("Guarda tu acceso de respaldo")
        val recoveryCode = data.recoveryCodes.first()
        onNodeWithText("He guardado mis códigos").performClick()
        waitForText("Inicio")
        logOutAndBackIn()
        onNodeWithText("Código del autenticador").performTextInput(code())
        onNodeWithText("Comprobar y entrar").performClick()
        waitForText("Inicio")
        logOutAndBackIn()
        onNodeWithText("Usar un código de recuperación").performClick()
        onNodeWithText("Código de recuperación").performTextInput(recoveryCode)
        onNodeWithText("Comprobar y entrar").performClick()
        waitForText("Inicio")
    }

    @Test
    fun restaurantOpensSettingsFromMore() = test {
        launch()
        signUpAndCreateBusiness("Comida y bebidas")
        onNodeWithText("Más").performClick()
        onNodeWithText("Perfil del restaurante").performScrollTo().assertExists()
        openSettings()
    }

    @Test
    fun fiscalDataWithoutANitIsRefused() = test {
        val activity = launch()
        signUpAndCreateBusiness()
        // Saving fiscal data needs a plan in force: this test's own call sets one, and "Mi plan" reloads it.
        StandIn.setPlan(Cloud.accountByEmail(email)!!.workspaceId!!, "IMPULSA", capabilities = emptyList())
        onNodeWithText("Más").performClick()
        onNodeWithText("Mi plan", substring = true).performScrollTo().performClick()
        waitForText("ACTIVE")
        @Suppress("DEPRECATION") activity.get().onBackPressed()
        openSettings()
        onNodeWithText("Actividad económica").performTextInput("Venta de abarrotes")
        onNodeWithText("Dirección fiscal").performTextInput("Calle 1, San Salvador")
        onNodeWithText("Guardar datos fiscales").performScrollTo().performClick()
        waitForText("El NIT es obligatorio para una cuenta marcada como formal.")
        onNodeWithText("Completa los datos para formalizar el negocio.").assertExists()
    }
}
