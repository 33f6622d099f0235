package com.quameria.businessstarter.ui

import android.app.Application
import android.provider.Settings
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import cloudstandin.StandIn
import cloudstandin.setPlan
import com.quameria.businessstarter.auth.RegistrationInput
import com.quameria.businessstarter.data.AppContainer
import com.quameria.businessstarter.data.BusinessSetupInput
import com.quameria.businessstarter.shared.BusinessProfileAnswers
import com.quameria.businessstarter.shared.BusinessSector
import com.quameria.businessstarter.shared.FormalStatus
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The workspace as the root draws it, for a new business on the free plan.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class PurchasesGateRobolectricTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun ComposeUiTest.shows(text: String) = waitUntil(timeoutMillis = 20_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun onTheFreePlanPurchasesShowTheUpgradeCard() = runComposeUiTest {
        StandIn.start()
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        val container = AppContainer(app)
        val vm = ViewModelProvider.create(ViewModelStore(), BusinessStarterViewModel.factory(container.repository, container.accountStore, container.foodPendingStore))[BusinessStarterViewModel::class]
        val email = "gate${System.nanoTime()}@example.com"
        vm.reloadGeo()
        waitUntil(timeoutMillis = 20_000) { vm.state.value.geo.isNotEmpty() }
        val department = vm.state.value.geo.first()
        vm.register(RegistrationInput("Rosa", "", "Pérez", "", email, "Clave#2024", department.code, department.districts.first().code))
        waitUntil(timeoutMillis = 20_000) { vm.state.value.registrationVerificationEmail != null }
        vm.login(email, "Clave#2024")
        waitUntil(timeoutMillis = 20_000) { vm.state.value.account != null }
        vm.createBusiness(BusinessSetupInput("Tienda Rosa", FormalStatus.INFORMAL, BusinessSector.RETAIL, BusinessProfileAnswers(), null))
        waitUntil(timeoutMillis = 30_000) { vm.bootstrap.value.phase == "SUCCESS" }
        vm.completeBootstrap()
        // The free plan, active (the stand-in's default answers it unpaid, which leaves the workspace read-only).
        StandIn.setPlan(vm.state.value.account!!.workspace!!.id, "FREE", capabilities = emptyList())
        setContent { CompositionLocalProvider(LocalContext provides app) { BusinessStarterRoot(vm) } }
        shows("He leído y acepto los términos y el aviso de privacidad.")
        onNodeWithText("He leído y acepto los términos y el aviso de privacidad.").performClick()
        onNodeWithText("Aceptar y continuar").performClick()
        // The device permission introduction comes first; it is skipped.
        shows("Skip")
        while (onAllNodesWithText("Skip").fetchSemanticsNodes().isNotEmpty()) onAllNodesWithText("Skip")[0].performClick()
        onNodeWithText("Más").performClick()
        onNodeWithText("Compras").performClick()
        shows("Esta función no está incluida en tu plan actual. Consulta las funciones disponibles en tu plan.")
        onNodeWithText("Registra lo que compras y conecta tus proveedores con el inventario.").assertExists()
    }
}
