package com.quameria.businessstarter.finance

import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import cloudstandin.Cloud
import cloudstandin.StandIn
import com.quameria.businessstarter.auth.QuameRiaAccountStore
import com.quameria.businessstarter.auth.RegistrationInput
import com.quameria.businessstarter.data.BusinessSetupInput
import com.quameria.businessstarter.food.AndroidFoodPendingStore
import com.quameria.businessstarter.shared.BusinessProfileAnswers
import com.quameria.businessstarter.shared.BusinessSector
import com.quameria.businessstarter.shared.FormalStatus
import java.security.MessageDigest
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.util.concurrent.Executors
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], application = android.app.Application::class)
class FinanceControllerRobolectricTest {
    // One thread, like the view model's main scope: every controller call and callback runs on it.
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the rest of the controller's
     * work in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + main)
    private lateinit var finance: FinanceController
    private lateinit var workspace: String

    @Before
    fun setUp() = runBlocking<Unit> {
        StandIn.start()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val store = QuameRiaAccountStore(context)
        val email = "caja${System.nanoTime()}@example.com"
        val department = store.geo().first()
        store.register(RegistrationInput("Ana", "", "López", "", email, "Clave#2024", department.code, department.districts.first().code))
        store.login(email, "Clave#2024")
        workspace = store.createWorkspace(
            BusinessSetupInput("Tienda Ana", FormalStatus.INFORMAL, BusinessSector.RETAIL, BusinessProfileAnswers(), null),
        ).workspace!!.id
        // By this point the store is signed in and holds the new workspace, so the controller
        // starts from that workspace.
        finance = FinanceController(store, scope, AndroidFoodPendingStore(context))
        // bind runs on main, the same thread as every later call, so controller state is only
        // touched from that one thread.
        withContext(main) { finance.bind() }
        // Setup finishes only once the first finance context has arrived, because every test reads
        // state.context with !!.
        until { it.context != null }
    }

    @After
    fun tearDown() {
        scope.cancel()
        main.close()
    }

    /**
     * runCatching turns a throwing check into false. A predicate may therefore dereference a
     * still-null context, or look up a box not yet listed, and simply keep waiting. The wait gives
     * up after 20 s.
     */
    private suspend fun until(check: (FinanceState) -> Boolean) =
        withTimeout(20_000) { finance.state.first { runCatching { check(it) }.getOrDefault(false) } }

    /**
     * Hands block a callback that resumes the suspended caller with whatever Result arrives. The
     * block starts on main, so the controller is always invoked on its own thread. If the callback
     * never fires, withTimeout cancels after 20 s.
     */
    private suspend fun <T> await(block: ((Result<T>) -> Unit) -> Unit): Result<T> =
        withTimeout(20_000) { withContext(main) { suspendCancellableCoroutine { next -> block { next.resume(it) } } } }

    private suspend fun command(kind: String, payload: JSONObject): Result<String> {
        val result = await { done -> finance.command(kind, payload, done) }
        // The callback can fire before the context reload finishes. Waiting for both flags to
        // clear makes the next state read reflect the command.
        until { !it.submitting && !it.loading }
        return result
    }

    // Today where the business is (El Salvador), as the book dates it.
    private val today = LocalDate.now(ZoneId.of("America/El_Salvador"))

    /**
     * Builds the finance.movement payload. The description is the type and the cents, for example
     * "IN 1250", which reappears as a CSV row's description.
     */
    private fun movement(type: String, cents: Long, box: String = "GENERAL", category: String = "", date: LocalDate = today) =
        JSONObject().put("type", type).put("boxId", box).put("amountCents", cents).put("category", category)
            .put("description", "$type $cents").put("date", date.toString())

    private fun balance(state: FinanceState, box: String): Long {
        val boxes = state.context!!.getJSONArray("boxes")
        // first throws when the box id is missing, which until treats as false.
        return (0 until boxes.length()).map { boxes.getJSONObject(it) }.first { it.getString("id") == box }.getLong("cashBalanceCents")
    }

    @Test
    fun contextFollowsTheSelectedPeriod() = runBlocking<Unit> {
        // The tenth of the previous month: outside the period shown first, but inside LAST_MONTH.
        val lastMonth = YearMonth.from(today).minusMonths(1).atDay(10)
        command("finance.movement", movement("IN", 30_000, date = lastMonth)).getOrThrow()
        // The back-dated income falls outside the initial period, so its summary shows zero.
        assertEquals(0L, finance.state.value.context!!.getJSONObject("summary").getLong("incomeCents"))
        withContext(main) { finance.selectPeriod("LAST_MONTH") }
        // Selecting a period reloads the context. Waiting on the period key avoids reading the
        // previous context.
        val state = until { it.context?.getJSONObject("period")?.getString("key") == "LAST_MONTH" }
        assertEquals(30_000L, state.context!!.getJSONObject("summary").getLong("incomeCents"))
        // The selected period starts on the first day of that month.
        assertEquals(lastMonth.withDayOfMonth(1).toString(), state.context!!.getJSONObject("period").getString("from"))
    }

    @Test
    fun incomeAndExpenseChangeTheBoxAndAreListed() = runBlocking<Unit> {
        command("finance.movement", movement("IN", 10_000)).getOrThrow()
        command("finance.movement", movement("OUT", 2_500)).getOrThrow()
        // 10 000 in minus 2 500 out leaves 7 500 in GENERAL.
        until { balance(it, "GENERAL") == 7_500L }
        // Filtering by box GENERAL and type OUT matches only the 2 500 outflow, and with a single
        // row there is no further page.
        val page = await<JSONObject> { finance.readMovements(mapOf("box" to "GENERAL", "type" to "OUT"), it) }.getOrThrow()
        val rows = page.getJSONArray("rows")
        assertEquals(1, rows.length())
        assertEquals(2_500L, rows.getJSONObject(0).getLong("amountCents"))
        assertFalse(page.getBoolean("hasMore"))
    }

    @Test
    fun transferMovesMoneyBetweenBoxes() = runBlocking<Unit> {
        command("finance.movement", movement("IN", 5_000)).getOrThrow()
        // Moving 2 000 of the 5 000 leaves 3 000 in GENERAL and 2 000 in POS1.
        command("finance.transfer", JSONObject().put("sourceBoxId", "GENERAL").put("destinationBoxId", "POS1").put("amountCents", 2_000)).getOrThrow()
        until { balance(it, "GENERAL") == 3_000L && balance(it, "POS1") == 2_000L }
    }

    @Test
    fun weeklyActivitySumsASaleIntoItsWeek() = runBlocking<Unit> {
        val month = YearMonth.now()
        // A SALES movement in POS1 dated the ninth must fall in exactly one week whose from–to
        // range holds that day; single fails on zero or several matches.
        val day = month.atDay(9)
        command("finance.movement", movement("IN", 4_200, "POS1", "SALES", day)).getOrThrow()
        val weekly = await<JSONObject> { finance.readWeeklyActivity(month.toString(), it) }.getOrThrow()
        val weeks = weekly.getJSONArray("weeks")
        val week = (0 until weeks.length()).map { weeks.getJSONObject(it) }
            .single { LocalDate.parse(it.getString("from")) <= day && day <= LocalDate.parse(it.getString("to")) }
        assertEquals(4_200L, week.getLong("salesCents"))
        // The month total equals this one sale because the workspace has no other sales.
        assertEquals(4_200L, weekly.getLong("salesCents"))
    }

    @Test
    fun csvExportHoldsTheMovementsAndItsChecksum() = runBlocking<Unit> {
        Cloud.workspaces.getValue(workspace).planCode = "IMPULSA"
        withContext(main) { finance.refresh() }
        until { it.context?.getJSONObject("capabilities")?.getBoolean("export") == true }
        command("finance.movement", movement("IN", 1_250)).getOrThrow()
        // Creating the petty fund returns its id, which the expense below needs.
        val fund = command("finance.petty.create", JSONObject().put("name", "Caja chica").put("amountCents", 500).put("sourceBoxId", "GENERAL")).getOrThrow()
        command("finance.petty.expense", JSONObject().put("fundId", fund).put("amountCents", 200).put("description", "Café")).getOrThrow()
        // export reports a plain JSONObject, not a Result, so it is wrapped as a success for
        // await.
        val artifact = await<JSONObject> { done -> finance.export("CSV") { done(Result.success(it)) } }.getOrThrow()
        val bytes = Base64.decode(artifact.getString("content_base64"), Base64.DEFAULT)
        // The lower-case hex SHA-256 of the decoded bytes must equal the artifact's sha256 field.
        val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        assertEquals(artifact.getString("sha256"), digest)
        // 1 250 cents prints as 12.50. Funding the 500-cent petty fund shows as an outflow from
        // Caja general with category Fondos. The 200-cent expense shows as an outflow from the
        // fund's own box, Caja chica.
        assertEquals(
            listOf(
                "Fecha,Caja,Tipo,Motivo,Descripción,Monto", "$today,Caja general,IN,Aportes,IN 1250,12.50",
                "$today,Caja general,OUT,Fondos,Caja chica,5.00", "$today,Caja chica,OUT,Gastos,Café,2.00",
            ),
            String(bytes).trim().lines(),
        )
    }

    @Test
    fun refusedCommandShowsTheServerMessage() = runBlocking<Unit> {
        // A 900-cent outflow from the new, empty GENERAL box is refused by the server.
        val result = command("finance.movement", movement("OUT", 900))
        assertEquals("El saldo de Caja general no alcanza para esta salida.", result.exceptionOrNull()?.message)
        val state = finance.state.value
        assertEquals("El saldo de Caja general no alcanza para esta salida.", state.error)
        // The server's message becomes both the Result failure and the state error, and nothing is
        // left pending.
        assertFalse(state.pending)
    }
}
