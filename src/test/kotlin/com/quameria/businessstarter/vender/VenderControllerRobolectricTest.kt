/*
 * Drives a VenderController end to end on Robolectric: setUp starts StandIn, registers and logs in
 * a new account, creates a workspace, binds the controller and waits for its first context. Each
 * test sends commands through submit, which turns the controller's callback into a suspend Result
 * and waits for the state to settle, then checks the state's context JSON or query answers.
 * Controller calls go through Dispatchers.Main, and every wait polls the state flow for at most
 * ten seconds.
 */
package com.quameria.businessstarter.vender

import androidx.test.core.app.ApplicationProvider
import cloudstandin.StandIn
import com.quameria.businessstarter.auth.QuameRiaAccountStore
import com.quameria.businessstarter.auth.RegistrationInput
import com.quameria.businessstarter.data.BusinessSetupInput
import com.quameria.businessstarter.food.AndroidFoodPendingStore
import com.quameria.businessstarter.shared.BusinessProfileAnswers
import com.quameria.businessstarter.shared.BusinessSector
import com.quameria.businessstarter.shared.FormalStatus
import com.quameria.businessstarter.ui.renderReceipt
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class VenderControllerRobolectricTest {
    private lateinit var vender: VenderController

    @Before
    fun setUp(): Unit = runBlocking {
        StandIn.start()
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val account = QuameRiaAccountStore(context)
        // nanoTime gives each test its own address to register.
        val email = "caja${System.nanoTime()}@example.com"
        // first throws if no geo entry is named San Salvador or it has no districts.
        val district = account.geo().first { it.name == "San Salvador" }.districts.first()
        account.register(RegistrationInput("Ana", "", "López", "", email, "Clave#2024", "06", district.code))
        account.login(email, "Clave#2024")
        account.createWorkspace(BusinessSetupInput("Tienda Ana", FormalStatus.INFORMAL, BusinessSector.RETAIL, BusinessProfileAnswers(), null))
        // As the view model builds it: the account store, a main-thread scope and the app's pending store.
        vender = VenderController(account, CoroutineScope(SupervisorJob() + Dispatchers.Main), AndroidFoodPendingStore(context))
        // bind runs on the main dispatcher, and setUp returns only once the state holds a context.
        onMain { vender.bind() }
        awaitState { it.context != null }
    }

    /**
     * Runs a controller call on Dispatchers.Main and returns its value, since the test bodies run
     * in runBlocking.
     */
    private suspend fun <T> onMain(block: suspend () -> T) = withContext(Dispatchers.Main) { block() }

    /**
     * Polls the state every 20 ms until test accepts it and returns that state; after 10 s
     * withTimeout throws and the test fails.
     */
    private suspend fun awaitState(test: (VenderState) -> Boolean): VenderState = withTimeout(10_000) {
        while (!test(vender.state.value)) delay(20)
        vender.state.value
    }

    /**
     * The callback completes done; the helper then also waits until the state is neither
     * submitting nor loading. A refused command comes back as a failure Result instead of
     * throwing, which refusedCommandShowsTheServerMessage relies on.
     */
    private suspend fun submit(kind: String, payload: JSONObject): Result<String> {
        val done = CompletableDeferred<Result<String>>()
        onMain { vender.submit(kind, payload) { done.complete(it) } }
        return withTimeout(10_000) { done.await() }.also { awaitState { !it.submitting && !it.loading } }
    }

    /**
     * The totals in these tests imply 1_000 quantityMicro is one unit: Café 2_000 at 150 cents is
     * 300, Pan dulce 500 at 400 cents is 200.
     */
    private fun line(id: String, name: String, quantityMicro: Long, cents: Long) = JSONObject()
        .put("itemId", id).put("name", name).put("quantityMicro", quantityMicro).put("expectedPriceCents", cents).put("note", "")

    /**
     * Opens a shift on the selected point with no opening cash, then sells both lines for 300 +
     * 200 = 500 cents and returns the sale id; getOrThrow fails the test on a refused command.
     */
    private suspend fun openShiftAndSell(): String {
        submit("shift.open", JSONObject().put("pointId", vender.state.value.selectedPoint).put("openingCents", 0).put("useReserved", true)).getOrThrow()
        val lines = JSONArray().put(line("p1", "Café", 2_000, 150)).put(line("p2", "Pan dulce", 500, 400))
        return submit("sale.create", JSONObject().put("lines", lines)).getOrThrow()
    }

    @Test
    fun saleMovesShiftExpectedCashAndSummary(): Unit = runBlocking {
        openShiftAndSell()
        // Expected cash reaches 0 opening + 500 sold only once the context refreshes, so wait for
        // it before reading the summary.
        val context = awaitState { it.context?.optJSONObject("shift")?.optLong("expectedCents") == 500L }.context!!
        assertEquals(500L, context.getJSONObject("summary").getLong("salesCents"))
    }

    @Test
    fun receiptIsAPdfWhoseHashMatches(): Unit = runBlocking {
        val sale = openShiftAndSell()
        val done = CompletableDeferred<Result<JSONObject>>()
        onMain { vender.load("document", mapOf("id" to sale, "format" to "PREVIEW")) { done.complete(it) } }
        val document = withTimeout(10_000) { done.await() }.getOrThrow()
        val pdf = Base64.getDecoder().decode(document.getString("base64"))
        // Hex-encodes the SHA-256 of the decoded bytes, two lowercase digits per byte, and
        // compares it with the document's sha256 string.
        assertEquals(document.getString("sha256"), MessageDigest.getInstance("SHA-256").digest(pdf).joinToString("") { "%02x".format(it) })
        val text = Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }
        // The extracted text is the assertion message, so a failure prints it; $5.00 is the sale's
        // 500 cents.
        assertTrue(text, text.contains("Pan dulce") && text.contains("Total: $5.00"))
        // The preview draws it as an image (one page, not blank).
        val page = renderReceipt(ApplicationProvider.getApplicationContext(), document).pages.single()
        // Checks every eighth pixel in both directions and passes once any is not pure white.
        assertTrue(page.image.length() > 0 && (0 until page.bitmap.height step 8).any { y -> (0 until page.bitmap.width step 8).any { x -> page.bitmap.getPixel(x, y) != android.graphics.Color.WHITE } })
    }

    @Test
    fun shiftClosesWithCountedDifference(): Unit = runBlocking {
        openShiftAndSell()
        val shift = awaitState { it.context?.optJSONObject("shift")?.optLong("expectedCents") == 500L }.context!!.getJSONObject("shift")
        // Counted 450 against expected 500 should record a difference of 450 − 500 = −50.
        val close = JSONObject().put("pointId", vender.state.value.selectedPoint).put("sessionId", shift.getString("id"))
            .put("expectedCents", 500).put("countedCents", 450).put("note", "Faltó cambio").put("confirmAdjustment", true).put("retainedCents", 0)
        submit("shift.close", close).getOrThrow()
        assertEquals(-50L, vender.query("detail", mapOf("id" to shift.getString("id"))).getLong("differenceCents"))
        // The counted cash goes to the vault and the point has no open shift.
        assertTrue(awaitState { it.context?.optJSONObject("treasuryOpen")?.optLong("vaultAvailableCents") == 450L }.context!!.isNull("shift"))
    }

    @Test
    fun savedQuoteIsListed(): Unit = runBlocking {
        val quote = JSONObject().put("clientName", "Ferretería Luna").put("phone", "7000-1111")
            .put("lines", JSONArray().put(line("p1", "Tornillos", 3_000, 25)))
        val id = submit("quote.save", quote).getOrThrow()
        // The lowercase search luna must find Ferretería Luna first; total is a decimal string, 3
        // units × 25 cents = 0.75.
        val item = vender.query("quotes", mapOf("search" to "luna", "bucket" to "ALL", "state" to "ALL", "offset" to "0")).getJSONArray("items").getJSONObject(0)
        assertEquals(id, item.getString("id"))
        assertEquals("0.75", item.getString("total"))
    }

    @Test
    fun createdCustomerIsFoundBySearch(): Unit = runBlocking {
        val customer = JSONObject().put("name", "Marta Ríos").put("phone", "7123-4567").put("dui", "01234567-8").put("formal", false)
        val id = submit("customer.create", customer).getOrThrow()
        val found = vender.query("customers", mapOf("search" to "7123", "offset" to "0")).getJSONArray("items")
        assertEquals(id, found.getJSONObject(0).getString("id"))
    }

    @Test
    fun refusedCommandShowsTheServerMessage(): Unit = runBlocking {
        // No shift is opened in this test, so the sale is expected to fail, and its message must
        // also appear as state.error.
        val sale = JSONObject().put("lines", JSONArray().put(line("p1", "Café", 1_000, 150)))
        val failure = submit("sale.create", sale).exceptionOrNull()!!
        assertEquals("Abre la caja antes de registrar ventas.", failure.message)
        assertEquals(failure.message, vender.state.value.error)
    }
}
