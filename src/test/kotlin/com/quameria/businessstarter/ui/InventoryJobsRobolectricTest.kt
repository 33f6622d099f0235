package com.quameria.businessstarter.ui

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.ActivityContent
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.test.core.app.ApplicationProvider
import cloudstandin.StandIn
import cloudstandin.setPlan
import com.quameria.businessstarter.BusinessStarterApplication
import com.quameria.businessstarter.MainActivity
import com.quameria.businessstarter.data.AppContainer
import com.quameria.businessstarter.auth.QuameRiaAccountStore
import com.quameria.businessstarter.billing.signedInOwner
import com.quameria.businessstarter.shared.BusinessSector
import com.quameria.businessstarter.legal.LegalComplianceController
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

// The inventory jobs from MainActivity (BusinessStarterApplication, the view model from AppContainer) against the stand-in:
// an owner signed in beforehand on this device (signedInOwner), on a paid plan set by this test's own call.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class InventoryJobsRobolectricTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var owner: QuameRiaAccountStore

    private fun ComposeUiTest.shows(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 60_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

    /** Opens the app at home for a new business of [sector]. */
    private fun ComposeUiTest.home(sector: BusinessSector = BusinessSector.RETAIL) {
        owner = signedInOwner(sector)
        // The terms were accepted in an earlier session.
        runBlocking {
            val legal = LegalComplianceController(owner, this).apply { bind(owner.current()!!.id) }
            withTimeout(10_000) { legal.state.first { it.checked && !it.loading } }
            CompletableDeferred<Boolean>().also { done -> legal.accept { done.complete(it) } }.await()
        }
        StandIn.setPlan(owner.current()!!.workspace!!.id, "IMPULSA", capabilities = emptyList())
        app.getSharedPreferences("quameria_permission_intro_56", 0).edit().putBoolean("completed", true).commit()
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        ActivityContent.attach = { content -> setContent(content) }
        // The app process starts with that session on the device.
        (app as BusinessStarterApplication).container = AppContainer(app)
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup()
        shows("Actividad reciente")
    }

    @After
    fun detach() { ActivityContent.attach = null }

    @Test
    fun inventarioOpensWithoutASheet() = runComposeUiTest {
        home()
        onAllNodesWithText("Inventario")[0].performClick()
        shows("Existencias, fichas y Kardex de tus artículos.")
        waitForIdle()
        onNodeWithText("Detalle del artículo").assertDoesNotExist()
    }
}
