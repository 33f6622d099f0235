/*
 * Drives Customers47Screen with the same request function and snapshot the CUSTOMERS destination
 * gives it, so creation, search, the record view and the audit all go through the signed-in
 * owner's operationsRequest. create() opens the form, saves it, and waits for both the form to
 * close and the name to show in the list, so each test can go on straight after it. The payment
 * test adds a local repository: the screen reads the credit balance from its snapshot and sends
 * payments to a callback that writes through recordCustomerPayment, and that callback reloads the
 * snapshot after each attempt.
 */
package com.quameria.businessstarter.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import com.quameria.businessstarter.billing.signedInOwner
import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.data.BusinessSetupInput
import com.quameria.businessstarter.data.ItemInput
import com.quameria.businessstarter.data.SaleInput
import com.quameria.businessstarter.data.SaleLineInput
import com.quameria.businessstarter.data.SqliteBusinessRepository
import com.quameria.businessstarter.shared.BusinessProfileAnswers
import com.quameria.businessstarter.shared.BusinessSector
import com.quameria.businessstarter.shared.FormalStatus
import com.quameria.businessstarter.shared.ItemType
import com.quameria.businessstarter.shared.PaymentMethod
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// The screen gets what the CUSTOMERS destination hands it. The view model is staged until its controllers
// compile, so its two members are mirrored here: customersRequest → the account store's operationsRequest
// (which sends X-Workspace-Id), customerPayment → the local store's recordCustomerPayment.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class Customers47ScreenRobolectricTest {
    /**
     * Every customer call below runs as this one owner, so created customers share one workspace.
     */
    private val store = signedInOwner()
    /**
     * Paths are given relative to /v1/mobile/customers, and the fourth argument is taken but
     * dropped.
     */
    private val request: suspend (String, String, JSONObject?, String?) -> JSONObject? =
        { method, path, body, _ -> store.operationsRequest(method, "/v1/mobile/customers$path", body) }

    /**
     * Waits for at least one node with exactly this text, for lists that fill in after a request.
     */
    private fun ComposeUiTest.waitFor(text: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.create(name: String, dui: String = "") {
        onNodeWithText("Crear cliente").performClick()
        onNodeWithText("Nombre completo *").performTextInput(name)
        // An empty dui means the DUI field is left untouched.
        if (dui.isNotEmpty()) onNodeWithText("DUI (opcional)").performTextInput(dui)
        onNodeWithText("Guardar cliente").performClick()
        // The form closes once saved; until then the name is only the form's own field.
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Nombre completo *").fetchSemanticsNodes().isEmpty() }
        waitFor(name)
    }

    @Test
    fun createdCustomersAreListedAndOneIsFoundBySearch() = runComposeUiTest {
        // The no-op payment callback is enough here, since this test makes no payment.
        setContent { Customers47Screen(true, request, AppSnapshot(), { _, _, _ -> }) }
        create("Ana Pérez")
        create("Bruno Díaz")
        // A lowercase query is expected to find "Bruno Díaz".
        onNodeWithText("Buscar").performTextInput("bruno")
        // The list reloads after the query, so the test waits for the other customer to disappear
        // rather than asserting at once.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Ana Pérez").fetchSemanticsNodes().isEmpty() }
        onNodeWithText("Bruno Díaz").assertExists()
    }

    @Test
    fun aNaturalPersonKeepsNoneOfTheLegalPersonsFieldsTypedBeforeTheSwitch() = runComposeUiTest {
        setContent { Customers47Screen(true, request, AppSnapshot(), { _, _, _ -> }) }
        onNodeWithText("Crear cliente").performClick()
        kind("Persona jurídica")
        onNodeWithText("Nombre comercial").performTextInput("Modas Elena")
        onNodeWithText("Persona de contacto *").performTextInput("Luis Gómez")
        kind("Persona natural")
        // After switching back, only the natural person's full name is filled in.
        onNodeWithText("Nombre completo *").performTextInput("Elena Soto")
        onNodeWithText("Guardar cliente").performClick()
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Nombre completo *").fetchSemanticsNodes().isEmpty() }
        val saved = runBlocking {
            // Looks up the saved customer through the API: search for "elena", take the first
            // item's customer_account_id, then fetch the full record.
            val id = request("GET", "?page_size=10&page=1&q=elena", null, null)!!.getJSONArray("items").getJSONObject(0).getString("customer_account_id")
            request("GET", "/$id", null, null)!!
        }
        // The trade name typed while the legal-person kind was chosen must not be saved.
        assertEquals("", saved.optString("trade_name"))
        assertEquals("Elena Soto", saved.getJSONArray("contacts").getJSONObject(0).getString("name"))
    }

    /**
     * Opens the first "Elegir" dropdown, then takes the last clickable node with the label, the
     * menu entry and not the field's current text.
     */
    private fun ComposeUiTest.kind(label: String) {
        onAllNodesWithContentDescription("Elegir")[0].performClick()
        onAllNodes(hasText(label) and hasClickAction()).onLast().performClick()
    }

    @Test
    fun aCustomersRecordAndAuditOpenFromTheList() = runComposeUiTest {
        setContent { Customers47Screen(true, request, AppSnapshot(), { _, _, _ -> }) }
        // The DUI is given so the record screen below has a value to show.
        create("Carla Ruiz", "01234567-8")
        onNodeWithText("Carla Ruiz").performClick()
        waitFor("Ficha del cliente")
        waitFor("01234567-8")
        onNodeWithText("Código").assertExists()
        onNodeWithText("Auditoría").performClick()
        waitFor("CUSTOMER_CREATED")
    }

    @Test
    fun aPaymentLowersTheCreditBalanceAndOneAboveItIsRefused() = runComposeUiTest {
        val repository = SqliteBusinessRepository(org.robolectric.RuntimeEnvironment.getApplication())
        var snapshot by mutableStateOf(AppSnapshot())
        var refused: String? = null
        runBlocking {
            // The repository uses the owner's workspace id, so the local organization matches the
            // workspace that the customer API writes to.
            repository.bindWorkspace(store.current()?.workspace?.id)
            repository.createBusiness(BusinessSetupInput("Tienda Ana", FormalStatus.INFORMAL, BusinessSector.RETAIL, BusinessProfileAnswers(), null))
            // /express needs only the person type and legal name, and returns the
            // mobile_customer_id used as the local customer id.
            val mobileId = request("POST", "/express", JSONObject().put("person_type", "NATURAL").put("legal_name", "Diana Flores"), null)!!.getString("mobile_customer_id")
            // The customer's operational counterpart, as the cloud replica brings it down under the master's mobile_customer_id.
            repository.helper.writableDatabase.execSQL(
                "INSERT INTO customers(id, organization_id, name, phone, created_at) VALUES (?, ?, ?, ?, ?)",
                arrayOf(mobileId, repository.loadSnapshot().organization!!.id, "Diana Flores", "", System.currentTimeMillis()),
            )
            // The price is 300 cents; with a quantity of 4_000 the credit sale below is expected
            // to come to $12.00.
            repository.addItem(ItemInput("Café", ItemType.MERCHANDISE, "unidad", 300, 200, 10_000, true))
            repository.createSale(SaleInput(mobileId, listOf(SaleLineInput(repository.loadSnapshot().items.single().id, 4_000)), PaymentMethod.CREDIT))
            snapshot = repository.loadSnapshot()
        }
        // The payment runs synchronously with runBlocking; on failure its message is kept in
        // refused, and the snapshot is reloaded in both cases, so the screen always shows the
        // stored balance.
        val onPayment: (String, Long, PaymentMethod) -> Unit = { id, cents, method ->
            runBlocking {
                runCatching { repository.recordCustomerPayment(id, cents, method) }.onFailure { refused = it.message }
                snapshot = repository.loadSnapshot()
            }
        }
        setContent { Customers47Screen(true, request, snapshot, onPayment) }
        waitFor("Diana Flores")
        onNodeWithText("Diana Flores").performClick()
        waitFor("$12.00")
        onNodeWithText("Registrar abono").performClick()
        onNodeWithText("Importe $").performTextInput("4.00")
        onNodeWithText("Guardar").performClick()
        // Paying $4.00 against $12.00 leaves $8.00.
        waitFor("$8.00")

        onNodeWithText("Registrar abono").performClick()
        // $9.00 is more than the $8.00 still owed, so recordCustomerPayment must throw.
        onNodeWithText("Importe $").performTextInput("9.00")
        onNodeWithText("Guardar").performClick()
        // The callback is synchronous, so once compose is idle refused is already set.
        waitForIdle()
        assertEquals("El abono supera el saldo pendiente.", refused)
        onNodeWithText("$8.00").assertExists()
        // Closes the repository's SQLite helper once the test is done with it.
        repository.helper.close()
    }
}
