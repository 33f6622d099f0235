package com.quameria.businessstarter.ui

import android.app.Application
import android.provider.Settings
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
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
import org.json.JSONArray
import org.json.JSONObject

/** Waits until some node shows [text]. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.awaitText(text: String, substring: Boolean = false) =
    waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

/**
 * A new owner's business (a Tienda Rosa of [sector]) on the free plan, active, drawn by the root as MainActivity hosts it,
 * past the terms and the device permission introduction; the container its view model was built from is [container].
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.ownerWorkspace(container: AppContainer, sector: BusinessSector = BusinessSector.RETAIL): BusinessStarterViewModel {
    val app = ApplicationProvider.getApplicationContext<Application>()
    StandIn.start()
    Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    val vm = ViewModelProvider.create(ViewModelStore(), BusinessStarterViewModel.factory(container.repository, container.accountStore, container.foodPendingStore))[BusinessStarterViewModel::class]
    val email = "dueno${System.nanoTime()}@example.com"
    vm.reloadGeo()
    waitUntil(timeoutMillis = 20_000) { vm.state.value.geo.isNotEmpty() }
    val department = vm.state.value.geo.first()
    vm.register(RegistrationInput("Rosa", "", "Pérez", "", email, "Clave#2024", department.code, department.districts.first().code))
    waitUntil(timeoutMillis = 20_000) { vm.state.value.registrationVerificationEmail != null }
    vm.login(email, "Clave#2024")
    waitUntil(timeoutMillis = 20_000) { vm.state.value.account != null }
    vm.createBusiness(BusinessSetupInput("Tienda Rosa", FormalStatus.INFORMAL, sector, BusinessProfileAnswers(), null))
    waitUntil(timeoutMillis = 30_000) { vm.bootstrap.value.phase == "SUCCESS" }
    vm.completeBootstrap()
    // The free plan, active (the stand-in's default answers it unpaid, which leaves the workspace read-only).
    StandIn.setPlan(vm.state.value.account!!.workspace!!.id, "FREE", capabilities = emptyList())
    setContent { CompositionLocalProvider(LocalContext provides app) { BusinessStarterRoot(vm) } }
    awaitText("He leído y acepto los términos y el aviso de privacidad.")
    onNodeWithText("He leído y acepto los términos y el aviso de privacidad.").performClick()
    onNodeWithText("Aceptar y continuar").performClick()
    // The device permission introduction comes first; it is skipped.
    awaitText("Skip")
    while (onAllNodesWithText("Skip").fetchSemanticsNodes().isNotEmpty()) onAllNodesWithText("Skip")[0].performClick()
    return vm
}

/** A destination of the navigation bar. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.go(tab: String) {
    waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText(tab) and isSelectable()).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasText(tab) and isSelectable()).onLast().performClick()
}

/** On Ventas: opens the shift with a fund of [cents] (digits as cents). */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.openShift(cents: String) {
    waitUntil(timeoutMillis = 30_000) { onAllNodesWithTag("vender.shift.open").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithTag("vender.shift.open").performClick()
    onNodeWithTag("shift.opening").performTextInput(cents)
    onNodeWithTag("shift.confirm").performScrollTo().performClick()
    awaitText("Caja abierta")
}

/** On Ventas, with the shift open: one unit of each of [ids] (once the catalog lists them), paid by [payment]; then a new sale. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.sell(vararg ids: String, payment: String = "Efectivo") {
    waitUntil(timeoutMillis = 60_000) { ids.all { onAllNodesWithTag("vender-plus-$it").fetchSemanticsNodes().isNotEmpty() } }
    ids.forEach { onNodeWithTag("vender-plus-$it").performClick() }
    waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText(payment) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
    onAllNodes(hasText(payment) and hasClickAction()).onFirst().performClick()
    onNodeWithTag("vender.submit").performClick()
    awaitText("Venta registrada")
    onNodeWithText("Nueva venta").performClick()
}

/**
 * A merchandise item of Mi stock with [units] in stock (an applied adjustment) and a sale price written through the pricing path
 * (/v1/pricing/base, the request the inventory coordinator sends), made with the account store's operations [call].
 */
fun stockItem(call: (String, String, JSONObject?) -> JSONObject, name: String, units: Int, cents: Long): String {
    val id = call("POST", "/v1/inventory/items", JSONObject().put("name", name).put("type", "MERCHANDISE").put("unit", "unidad")).getString("id")
    val adjustment = call("POST", "/v1/inventory/adjustments", JSONObject().put("lines", JSONArray().put(JSONObject().put("item_id", id).put("quantity", "$units")))).getString("id")
    call("POST", "/v1/inventory/adjustments/$adjustment/apply", JSONObject().put("expected_version", 1))
    val price = call("GET", "/v1/pricing/base/$id", null)
    call("POST", "/v1/pricing/base", JSONObject().put("item_id", id).put("unit_price_cents", cents).put("currency", "USD")
        .put("expected_price_version", price.getLong("price_version")).put("expected_price_cents", price.getLong("unit_price_cents")).put("reason", "Precio de venta"))
    return id
}
