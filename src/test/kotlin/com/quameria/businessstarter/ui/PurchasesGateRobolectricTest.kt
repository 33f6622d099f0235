/*
 * A Robolectric test of the gate on purchases. It draws the owner's workspace from an AppContainer
 * over the application, for a new business on the free plan. It then opens Compras through Más and
 * checks that the plan message and the feature's upgrade text appear in place of the purchase
 * screens.
 */
package com.quameria.businessstarter.ui

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.test.core.app.ApplicationProvider
import com.quameria.businessstarter.data.AppContainer
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration.Companion.minutes
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The workspace as the root draws it, for a new business on the free plan.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = Application::class)
class PurchasesGateRobolectricTest {
    @Test
    fun onTheFreePlanPurchasesShowTheUpgradeCard() = runComposeUiTest(EmptyCoroutineContext, EmptyCoroutineContext, 4.minutes) {
        ownerWorkspace(AppContainer(ApplicationProvider.getApplicationContext<Application>()))
        onNodeWithText("Más").performClick()
        onNodeWithText("Compras").performClick()
        // The plan message is awaited rather than asserted at once, and the card's description is
        // then expected next to it.
        awaitText("Esta función no está incluida en tu plan actual. Consulta las funciones disponibles en tu plan.")
        onNodeWithText("Registra lo que compras y conecta tus proveedores con el inventario.").assertExists()
    }
}
