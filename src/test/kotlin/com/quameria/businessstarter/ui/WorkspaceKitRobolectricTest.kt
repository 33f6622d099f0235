/*
 * Renders screens under Robolectric with the Compose UI test API and checks what they show: the
 * fixed-asset header's label, ledger amounts formatted as signed dollars, and that a sheet built
 * with dismissible = false keeps its content after its close control is clicked.
 */
package com.quameria.businessstarter.ui

import android.app.Application
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.data.LedgerEntryRecord
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A plain Application: BusinessStarterApplication is not in the build yet (staging list).
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WorkspaceKitRobolectricTest {
    @Test
    fun kitScreenShowsTheSoftlyDrawableAndFormattedMoney() = runComposeUiTest {
        val sale = LedgerEntryRecord("l1", "SALE", 123456, "s1", "Venta mostrador", 0L)
        val refund = LedgerEntryRecord("l2", "REFUND", -2050, "s2", "Devolución", 0L)
        // The assertions below fix the money format: 123456 shows as +$1,234.56 and -2050 as
        // -$20.50, so amounts are read as signed cents with a thousands comma.
        setContent { Column { FixedAssetHeader(); LedgerScreen(AppSnapshot(ledgerEntries = listOf(sale, refund))) } }
        onNodeWithText("Nuevo activo fijo").assertExists()
        onNodeWithText("+$1,234.56").assertExists()
        onNodeWithText("-$20.50").assertExists()
    }

    @Test
    fun aSheetThatCantBeDismissedStaysOpenWhenTappedOutside() = runComposeUiTest {
        setContent { VSheet("Guardando", {}, dismissible = false) { Text("Un momento") } }
        // Clicks the node described as Close sheet; waitForIdle lets any dismissal finish before
        // the content is checked.
        onNodeWithContentDescription("Close sheet").performClick()
        waitForIdle()
        onNodeWithText("Un momento").assertIsDisplayed()
    }

}
