/*
 * STAND-IN for the cloud API's finance area (not the real service): per branch it keeps cash boxes, the
 * movements that make their balances, goals, petty funds, gateways, branch transfers, fixed assets and the
 * open receivables/payables in memory, and computes the context, movement pages, weekly activity, quotes and
 * CSV/PDF/XLSX exports from the book of the branch reported on, or from every branch's added up.
 */
package cloudstandin

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.util.Base64
import org.dhatim.fastexcel.Workbook
import org.json.JSONArray
import org.json.JSONObject

/** What the finance area keeps on each branch. Other areas may add movements (a cash sale: IN, SALES) or portfolio rows. */
class FinanceData {
    val boxes = linkedMapOf(
        "GENERAL" to JSONObject().put("id", "GENERAL").put("name", "Caja general"),
        "POS1" to JSONObject().put("id", "POS1").put("name", "Caja de ventas"),
    )
    val movements = ArrayList<JSONObject>()
    val goals = ArrayList<JSONObject>()
    val pettyFunds = ArrayList<JSONObject>()
    val gateways = ArrayList<JSONObject>()
    val branchTransfers = ArrayList<JSONObject>()
    val assets = ArrayList<JSONObject>()
    /** Open receivables (type AR) and payables (type AP): {id, type, partyId, partyName, branchName, outstandingCents}. */
    val portfolio = ArrayList<JSONObject>()
    val results = HashMap<String, String>()

    fun move(boxId: String, type: String, cents: Long, category: String, description: String, date: LocalDate = LocalDate.now(VenderRoutes.zone)) =
        JSONObject().put("id", Cloud.id("mov")).put("boxId", boxId).put("type", type).put("amountCents", cents)
            .put("category", category).put("categoryName", CATEGORIES[category] ?: category).put("description", description)
            .put("date", date.toString()).put("createdAt", System.currentTimeMillis()).also { movements += it }

    /** Cash moved from one box to another: the source's OUT and the target's IN (answered), both TRANSFER and naming both boxes. */
    fun transfer(source: String, target: String, cents: Long, description: String): JSONObject {
        val from = boxes.getValue(source).getString("name"); val to = boxes.getValue(target).getString("name")
        move(source, "OUT", cents, "TRANSFER", description).put("transferFrom", from).put("transferTo", to)
        return move(target, "IN", cents, "TRANSFER", description).put("transferFrom", from).put("transferTo", to)
    }

    fun balance(boxId: String, through: LocalDate? = null): Long = movements
        .filter { it.getString("boxId") == boxId && (through == null || date(it) <= through) }
        .sumOf { if (it.getString("type") == "IN") it.getLong("amountCents") else -it.getLong("amountCents") }

    companion object {
        val CATEGORIES = mapOf(
            "CAPITAL" to "Aportes", "TRANSFER" to "Transferencias", "FUNDS" to "Fondos", "SALES" to "Ventas",
            "PURCHASES" to "Compras", "EXPENSES" to "Gastos", "REVERSAL" to "Reversiones",
            "ADJUSTMENT" to "Diferencias de caja",
        )
        fun date(movement: JSONObject): LocalDate = LocalDate.parse(movement.getString("date"))
    }
}

object FinanceRoutes : Area {
    private const val PAGE = 20
    private val PAID = setOf("IMPULSA", "EXPANDE", "EMPRENDE", "EMPRESA", "EMPRESA_PLUS", "EMPRESA_360")
    private val MIME = mapOf(
        "CSV" to "text/csv", "PDF" to "application/pdf",
        "XLSX" to "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    )

    /** The key of [branch]'s book in the area [name]: one per branch; the matrix's (also when no branch is given) is [name] itself. */
    fun branchArea(ws: Workspace, name: String, branch: String?) =
        if (branch.isNullOrBlank() || ws.area("organization") { Organization() }.branches.any { it.matrix && it.id == branch }) name else "$name:$branch"

    /** The book of [branch]: one per branch; the matrix's (also when no branch is given) is the workspace's "finance" area. */
    fun data(ws: Workspace, branch: String? = null) = ws.area(branchArea(ws, "finance", branch)) { FinanceData() }

    /** The book of the branch a call operates in: `branchId` on reads, `branch_id` on commands. */
    private fun data(call: Call) = data(call.workspace(), branch(call))

    fun branch(call: Call) = call.query("branchId") ?: call.body.optString("branch_id")

    /** Every branch of the workspace (the matrix alone, as no branch, before the organization is read). */
    fun branches(ws: Workspace): List<String?> = ws.area("organization") { Organization() }.branches.map { it.id }.ifEmpty { listOf(null) }

    /** The report scope a call sends, else the caller's own, set through POST /v1/mobile/organization/context. */
    private fun reportScope(call: Call) =
        call.query("reportScope") ?: call.workspace().area("organization") { Organization() }.views[call.account().id]?.second

    /** The branches a read reports on (its `reportScope`): all of them for ALL, a branch chosen by its id, else the one the call operates in. */
    fun scope(call: Call): List<String?> {
        val ws = call.workspace(); val scope = reportScope(call)
        return if (scope == "ALL") branches(ws) else listOf(scope?.takeIf { it in branches(ws) } ?: branch(call))
    }

    /** The book a read shows: its one branch's, or the reported branches' added up (their boxes share ids, so the balances add). */
    private fun read(ws: Workspace, branches: List<String?>) = branches.map { data(ws, it) }.distinct().let { books ->
        books.singleOrNull() ?: FinanceData().apply {
            books.forEach { b -> movements += b.movements; goals += b.goals; pettyFunds += b.pettyFunds; gateways += b.gateways; assets += b.assets; portfolio += b.portfolio }
            branchTransfers += books.flatMap { it.branchTransfers }.distinct()
        }
    }

    private fun read(call: Call) = read(call.workspace(), scope(call))

    private fun paid(ws: Workspace) = ws.planCode.removePrefix("LEGACY_") in PAID

    private fun ok(ws: Workspace) = JSONObject().put("success", true).put("workspace_id", ws.id)

    override fun routes(r: Router) {
        r.get("/v1/finance/context") { call -> call.workspace().let { context(it, call.query("period") ?: "THIS_MONTH", call) } }
        r.post("/v1/finance/maintenance") { call ->
            val ws = call.workspace()
            val month = YearMonth.now(VenderRoutes.zone).toString()
            val due = data(call).assets.filter { it.optString("depreciatedThrough") != month }
            due.forEach { it.put("depreciatedThrough", month) }
            ok(ws).put("count", due.size).put("issues", JSONArray())
        }
        r.post("/v1/finance/command") { call ->
            val ws = call.workspace()
            val operation = call.body.optString("operation_id").ifBlank { fail(400, "validation_failed", "Falta la referencia de la operación.") }
            val d = data(call)
            val result = d.results[operation] ?: run {
                val payload = call.body.optJSONObject("payload") ?: JSONObject()
                val recorded = d.movements.size
                apply(ws, call.body.optString("kind"), payload, call.body.optString("branch_id")).also { d.results[operation] = it; ws.bump("finance") }
                    .also { d.movements.drop(recorded).forEach { ledger(ws, it) } }
            }
            ok(ws).put("operation_id", operation).put("result_id", result)
                .put("context", context(ws, call.query("period") ?: "THIS_MONTH", call))
        }
        r.post("/v1/finance/quote") { call -> ok(call.workspace()).let { quote(it, call.body.optJSONObject("payload") ?: JSONObject()) } }
        r.post("/v1/finance/food/adjustment/quote") { call ->
            val p = call.body.optJSONObject("payload") ?: JSONObject()
            val cents = p.optLong("amountCents")
            if (p.optString("itemId").isBlank() || cents <= 0L) fail(422, "validation_failed", "Revisa la descripción, el item y el monto.")
            val quantity = p.optLong("quantityMicro", 1_000_000L).coerceAtLeast(1L)
            ok(call.workspace()).put("itemId", p.getString("itemId")).put("description", p.optString("description"))
                .put("amountCents", cents).put("quantityMicro", quantity).put("unitCostCents", cents * 1_000_000L / quantity)
                .put("quoteHash", hash(p.toString()))
        }
        r.get("/v1/finance/movements") { call -> movements(call.workspace(), call) }
        r.get("/v1/finance/weekly-activity") { call -> weekly(call.workspace(), call.query("month").orEmpty(), call) }
        r.get("/v1/finance/collectable-search") { call ->
            val ws = call.workspace()
            val q = call.query("q").orEmpty().trim()
            ok(ws).put("rows", JSONArray(data(call).portfolio.filter {
                it.optString("type") == "AR" && it.optLong("outstandingCents") > 0 && it.optString("partyName").contains(q, ignoreCase = true)
            }.map { JSONObject(it.toString()).put("referenceId", it.getString("id")) }))
        }
        r.get("/v1/finance/portfolio") { call ->
            val ws = call.workspace()
            val type = call.query("type") ?: ""
            if (type != "AR" && type != "AP") fail(400, "validation_failed", "Cartera inválida.")
            val rows = data(call).portfolio.filter {
                it.optString("type") == type && it.optLong("outstandingCents") > 0 &&
                    (call.query("partyId") == null || it.optString("partyId") == call.query("partyId")) &&
                    it.optString("partyName").contains(call.query("q").orEmpty(), ignoreCase = true)
            }
            ok(ws).put("type", type).put("rows", JSONArray(rows)).put("totalCents", rows.sumOf { it.getLong("outstandingCents") })
        }
        r.get("/v1/finance/export") { call -> export(call.workspace(), call) }
    }

    /** From and to (inclusive) of a period key; null ends are open. */
    private fun range(key: String): Pair<LocalDate?, LocalDate?> {
        val month = YearMonth.now(VenderRoutes.zone)
        return when {
            key == "THIS_MONTH" -> month.atDay(1) to month.atEndOfMonth()
            key == "LAST_MONTH" -> month.minusMonths(1).atDay(1) to month.minusMonths(1).atEndOfMonth()
            key == "LAST_3_MONTHS" -> month.minusMonths(2).atDay(1) to month.atEndOfMonth()
            key == "ALL" -> null to null
            key.startsWith("RANGE:") -> runCatching { key.split(':').let { LocalDate.parse(it[1]) to LocalDate.parse(it[2]) } }
                .getOrElse { fail(400, "validation_failed", "El período no es válido.") }
            else -> fail(400, "validation_failed", "El período no es válido.")
        }
    }

    private fun within(movement: JSONObject, range: Pair<LocalDate?, LocalDate?>): Boolean {
        val date = FinanceData.date(movement)
        return (range.first == null || date >= range.first) && (range.second == null || date <= range.second)
    }

    private fun period(key: String) = range(key).let { (from, to) ->
        JSONObject().put("key", key).put("from", from?.toString() ?: JSONObject.NULL).put("to", to?.toString() ?: JSONObject.NULL)
    }

    private fun context(ws: Workspace, key: String, call: Call): JSONObject {
        val branches = scope(call)
        val d = read(ws, branches)
        val range = range(key)
        val paid = paid(ws)
        val moves = d.movements.filter { within(it, range) }
        // Transfers and money moved into a petty fund only move cash between boxes: neither is income nor expense.
        val counted = moves.filter { it.getString("category") !in setOf("TRANSFER", "FUNDS") }
        val income = counted.filter { it.getString("type") == "IN" }.sumOf { it.getLong("amountCents") }
        val expense = counted.filter { it.getString("type") == "OUT" }.sumOf { it.getLong("amountCents") }
        val boxes = d.boxes.values.map {
            JSONObject(it.toString()).put("cashBalanceCents", d.balance(it.getString("id"), range.second))
                .put("turnOpen", it.getString("id") == "POS1" && VenderRoutes.shiftOpen(ws, branches)).put("reservedCents", 0L).put("locked", false).put("configured", true)
        }
        val month = YearMonth.now(VenderRoutes.zone).toString()
        val permissions = JSONObject()
        listOf("view", "assetsManage", "movement", "close", "methods", "treasuryConfigure", "collect", "pay", "cardSettle",
            "pettyExpense", "inventoryConfigure", "inventoryPrice").forEach { permissions.put(it, true) }
        val capabilities = JSONObject().put("export", paid).put("fees", paid).put("customCategories", paid)
            .put("fixedAssets", paid).put("inventoryRules", paid).put("premium", paid).put("posLimit", if (paid) 3 else 1)
            .put("activeGoalLimit", if (paid) 5 else 1).put("anyTransfer", plan(ws).maxBranches > 1)
        return ok(ws).put("period", period(key)).put("permissions", permissions).put("capabilities", capabilities)
            .put("summary", JSONObject().put("incomeCents", income).put("expenseCents", expense).put("netCents", income - expense)
                .put("cashBalanceCents", boxes.sumOf { it.getLong("cashBalanceCents") }).put("movementCount", moves.size))
            .put("boxes", JSONArray(boxes))
            .put("movements", JSONArray(moves.sortedByDescending { it.getString("date") + it.getLong("createdAt") }.take(50)))
            // The home's recent activity: the newest movements, an outflow as a negative amount.
            .put("recentMovements", JSONArray(d.movements.sortedByDescending { it.getLong("createdAt") }.take(5)
                .map { JSONObject(it.toString()).put("amountCents", if (it.getString("type") == "OUT") -it.getLong("amountCents") else it.getLong("amountCents")) }))
            .put("goals", JSONArray(d.goals))
            .put("gateways", JSONArray(d.gateways)).put("assetSuppliers", JSONArray())
            .put("treasury", JSONObject().put("pettyFunds", JSONArray(d.pettyFunds)).put("gateways", JSONArray(d.gateways))
                .put("vaultCents", d.balance("GENERAL", range.second))
                .put("banks", JSONArray()).put("pettyFundLimit", if (paid) JSONObject.NULL else 1))
            .put("branchTransfers", JSONArray(d.branchTransfers)).put("transferBranches", JSONArray(otherBranches(ws, branch(call))
                .map { JSONObject().put("id", it.id).put("name", it.name) })).put("closures", JSONArray())
            .put("scope", JSONObject().put("reportScope", reportScope(call) ?: "BRANCH")
                // The branch whose book this is: the matrix when none is sent.
                .put("operationalBranchId", branch(call)
                    .ifBlank { ws.area("organization") { Organization() }.branches.firstOrNull { it.matrix }?.id.orEmpty() }))
            .put("fixedAssets", JSONObject().put("due", d.assets.any { it.optString("depreciatedThrough") != month })
                .put("assets", JSONArray(d.assets.map { depreciated(it) })).put("rows", JSONArray(d.assets.map { depreciated(it) }))
                .put("costCents", d.assets.sumOf { it.getLong("costCents") })
                .put("depreciationCents", d.assets.sumOf { depreciated(it).getLong("depreciationCents") })
                .put("assetSuppliers", JSONArray()))
            .put("ready", true)
            .put("inventoryAlerts", Inventory.alerts(operations(ws)))
    }

    /** The workspace's active branches other than [operational] (the matrix when none is given): where cash can be sent. */
    private fun otherBranches(ws: Workspace, operational: String?): List<Branch> {
        val branches = ws.area("organization") { Organization() }.branches
        val from = operational?.takeIf { it.isNotBlank() } ?: branches.firstOrNull { it.matrix }?.id
        return branches.filter { it.active && it.id != from }
    }

    /** The replica's ledger row (what Libro contable lists) of a recorded movement; moves between boxes and funds are left out. */
    private fun ledger(ws: Workspace, movement: JSONObject) {
        val category = movement.getString("category")
        if (category in setOf("TRANSFER", "FUNDS")) return
        val type = mapOf("EXPENSES" to "EXPENSE", "PURCHASES" to "PURCHASE", "SALES" to "SALE_REVENUE")[category] ?: category
        // Signed as the app's own ledger rows are: a purchase by its total, any other outflow negative.
        val cents = movement.getLong("amountCents").let { if (movement.getString("type") == "OUT" && type != "PURCHASE") -it else it }
        ledger(ws, type, cents, movement.getString("id"), movement.optString("description").ifBlank { movement.optString("categoryName") })
    }

    private fun ledger(ws: Workspace, type: String, cents: Long, reference: String, description: String) = operations(ws).run {
        add("ledger_entries", "entry_type" to type, "amount_cents" to cents, "reference_id" to reference, "description" to description)
        revision++
    }

    private fun depreciated(asset: JSONObject): JSONObject {
        val through = asset.optString("depreciatedThrough").takeIf { it.isNotBlank() }?.let(YearMonth::parse)
        val start = YearMonth.from(LocalDate.parse(asset.getString("availableDate")))
        val months = if (through == null || through < start) 0L else (through.year * 12L + through.monthValue) - (start.year * 12L + start.monthValue) + 1
        val base = asset.getLong("costCents") - asset.getLong("residualCents")
        val depreciation = (base * months.coerceAtMost(asset.getLong("usefulMonths")) / asset.getLong("usefulMonths")).coerceAtLeast(0L)
        return JSONObject(asset.toString()).put("depreciationCents", depreciation).put("netCents", asset.getLong("costCents") - depreciation)
    }

    private fun cents(p: JSONObject, key: String = "amountCents"): Long =
        p.optLong(key).takeIf { it > 0L } ?: fail(422, "validation_failed", "El monto debe ser mayor que cero.")

    private fun box(d: FinanceData, id: String): JSONObject = d.boxes[id] ?: fail(422, "FINANCE_BOX_NOT_FOUND", "La caja no existe.")

    private fun spend(d: FinanceData, boxId: String, amount: Long) {
        val box = box(d, boxId)
        if (d.balance(boxId) < amount) fail(409, "FINANCE_INSUFFICIENT_FUNDS", "El saldo de ${box.getString("name")} no alcanza para esta salida.")
    }

    /** Names on a branch transfer's [move] the box and branch the cash leaves and those it reaches (received in Caja general); [back]: a cancel's return. */
    private fun named(d: FinanceData, move: JSONObject, transfer: JSONObject, back: Boolean = false) =
        listOf("${transfer.getString("sourceBoxId").let { d.boxes[it]?.getString("name") ?: it }} · ${transfer.getString("sourceName")}",
            "Caja general · ${transfer.getString("destinationName")}").let { if (back) it.reversed() else it }
            .let { (from, to) -> move.put("transferFrom", from).put("transferTo", to) }

    private fun paidOnly(ws: Workspace) { if (!paid(ws)) fail(403, "FEATURE_NOT_INCLUDED", "Esta función está incluida en Impulsa.") }

    /** Checks the payload first, then changes the stored state; answers the result id. */
    private fun apply(ws: Workspace, kind: String, p: JSONObject, branch: String = ""): String {
        val d = data(ws, branch)
        return when (kind) {
            "finance.movement" -> {
                val type = p.optString("type").takeIf { it == "IN" || it == "OUT" } ?: fail(422, "validation_failed", "Indica si es entrada o salida.")
                val boxId = p.optString("boxId", "GENERAL")
                val amount = cents(p)
                box(d, boxId)
                if (type == "OUT") spend(d, boxId, amount)
                val date = p.optString("date").takeIf { it.isNotBlank() }?.let(LocalDate::parse) ?: LocalDate.now(VenderRoutes.zone)
                val category = p.optString("category").ifBlank { if (type == "IN") "CAPITAL" else "EXPENSES" }
                d.move(boxId, type, amount, category, p.optString("description"), date)
                    .apply { p.optString("categoryName").takeIf { it.isNotBlank() }?.let { put("categoryName", it) } }.getString("id")
            }
            "finance.transfer" -> {
                val amount = cents(p)
                val source = p.optString("sourceBoxId"); val target = p.optString("destinationBoxId")
                box(d, target)
                if (source == target) fail(422, "validation_failed", "Elige cajas distintas.")
                spend(d, source, amount)
                d.transfer(source, target, amount, p.optString("note")).getString("id")
            }
            "finance.goal.save" -> {
                val target = cents(p, "targetCents")
                val name = p.optString("name").trim().ifBlank { fail(422, "validation_failed", "Escribe el nombre de la meta.") }
                val goal = d.goals.firstOrNull { it.getString("id") == p.optString("id") }
                    ?: JSONObject().put("id", Cloud.id("goal")).put("progressCents", 0L).also {
                        if (d.goals.size >= (if (paid(ws)) 5 else 1)) fail(409, "FINANCE_GOAL_LIMIT", "Alcanzaste el límite de metas activas de tu plan.")
                        d.goals += it
                    }
                goal.put("name", name).put("targetCents", target).apply { if (p.has("progressCents")) put("progressCents", p.optLong("progressCents")) }
                    .getString("id")
            }
            "finance.petty.create" -> {
                val amount = cents(p)
                val name = p.optString("name").trim().ifBlank { fail(422, "validation_failed", "Escribe el nombre del fondo.") }
                if (!paid(ws) && d.pettyFunds.isNotEmpty()) fail(409, "FINANCE_PETTY_LIMIT", "Tu plan permite un fondo de caja chica.")
                val source = p.optString("sourceBoxId")
                if (source.isNotBlank()) { spend(d, source, amount); d.move(source, "OUT", amount, "FUNDS", name) }
                JSONObject().put("id", Cloud.id("petty")).put("name", name).put("amountCents", amount).put("balanceCents", amount)
                    .also { d.pettyFunds += it }.getString("id")
            }
            "finance.petty.expense", "finance.petty.replenish", "finance.petty.liquidate" -> {
                val fund = d.pettyFunds.firstOrNull { it.getString("id") == p.optString("fundId") } ?: fail(404, "not_found", "El fondo de caja chica no existe.")
                val name = fund.getString("name")
                val balance = fund.getLong("balanceCents")
                when (kind) {
                    // A spend from the fund is an expense of the business, recorded on the fund.
                    "finance.petty.expense" -> {
                        val amount = cents(p)
                        if (balance < amount) fail(409, "FINANCE_INSUFFICIENT_FUNDS", "El saldo de $name no alcanza para este gasto.")
                        fund.put("balanceCents", balance - amount)
                        d.move(fund.getString("id"), "OUT", amount, "EXPENSES", p.optString("description").ifBlank { name }).put("fundName", name)
                    }
                    // The vault refills the fund.
                    "finance.petty.replenish" -> {
                        val amount = cents(p)
                        spend(d, "GENERAL", amount)
                        fund.put("balanceCents", balance + amount)
                        d.move("GENERAL", "OUT", amount, "FUNDS", name)
                    }
                    // What is left in the fund returns to the vault and the fund closes.
                    else -> {
                        if (balance > 0L) d.move("GENERAL", "IN", balance, "FUNDS", name)
                        d.pettyFunds.remove(fund)
                    }
                }
                fund.getString("id")
            }
            "finance.branch.send" -> {
                val amount = cents(p)
                val source = p.optString("sourceBoxId", "GENERAL")
                val destination = p.optString("destinationBranchId").ifBlank { fail(422, "validation_failed", "Elige la sucursal de destino.") }
                spend(d, source, amount)
                val branches = ws.area("organization") { Organization() }.branches
                val from = branch.ifBlank { branches.firstOrNull { it.matrix }?.id.orEmpty() }
                JSONObject().put("id", Cloud.id("btr")).put("status", "PENDING").put("sourceBoxId", source).put("sourceBranchId", from)
                    .put("sourceName", branches.firstOrNull { it.id == from }?.name ?: ws.name).put("destinationBranchId", destination)
                    .put("destinationName", branches.firstOrNull { it.id == destination }?.name ?: destination)
                    .put("amountCents", amount).put("note", p.optString("note")).also { d.branchTransfers += it; data(ws, destination).branchTransfers += it }
                    .also { named(d, d.move(source, "OUT", amount, "TRANSFER", p.optString("note")), it) }.getString("id")
            }
            "finance.branch.receive", "finance.branch.cancel" -> {
                val transfer = d.branchTransfers.firstOrNull { it.getString("id") == p.optString("id") }
                    ?: fail(404, "not_found", "La transferencia no existe.")
                if (transfer.getString("status") != "PENDING") fail(409, "FINANCE_TRANSFER_CLOSED", "La transferencia ya no está pendiente.")
                val amount = transfer.getLong("amountCents")
                if (kind.endsWith("receive")) {
                    transfer.put("status", "RECEIVED"); named(d, d.move("GENERAL", "IN", amount, "TRANSFER", transfer.optString("note")), transfer)
                } else {
                    transfer.put("status", "CANCELLED"); named(d, d.move(transfer.getString("sourceBoxId"), "IN", amount, "TRANSFER", transfer.optString("note")), transfer, back = true)
                }
                transfer.getString("id")
            }
            "finance.asset.create" -> {
                paidOnly(ws)
                val cost = cents(p, "costCents")
                val months = p.optLong("usefulMonths").takeIf { it > 0 } ?: fail(422, "validation_failed", "Indica la vida útil en meses.")
                val name = p.optString("name").trim().ifBlank { fail(422, "validation_failed", "Escribe el nombre del activo.") }
                val residual = p.optLong("residualCents").coerceIn(0L, cost)
                val available = p.optString("availableDate").ifBlank { LocalDate.now(VenderRoutes.zone).toString() }.let(LocalDate::parse)
                val purchaseDate = p.optString("purchaseDate").ifBlank { available.toString() }
                val credit = p.optString("paymentMethod") == "CREDIT"
                val boxId = p.optString("boxId")
                if (!credit && boxId.isNotBlank()) spend(d, boxId, cost)
                val asset = JSONObject(p.toString()).put("id", Cloud.id("asset")).put("name", name).put("costCents", cost)
                    .put("residualCents", residual).put("usefulMonths", months).put("availableDate", available.toString())
                    .put("purchaseDate", purchaseDate).put("method", p.optString("paymentMethod")).put("profileVersion", 1).put("internalCode", "AF-%04d".format(d.assets.size + 1))
                    .put("depreciatedThrough", "")
                    .put("purchase", JSONObject().put("documentNumber", p.optString("documentNumber")).put("date", purchaseDate)
                        .put("dueDate", LocalDate.parse(purchaseDate).plusDays(p.optLong("creditDays")).toString())
                        .put("amountCents", cost).put("method", p.optString("paymentMethod")))
                if (credit) {
                    d.portfolio += JSONObject().put("id", Cloud.id("ap")).put("type", "AP").put("partyId", p.optString("supplierId"))
                        .put("partyName", p.optString("supplierName")).put("branchName", ws.name).put("outstandingCents", cost)
                    ledger(ws, "PURCHASE", cost, asset.getString("id"), "$name · crédito")
                } else if (boxId.isNotBlank()) {
                    d.move(boxId, "OUT", cost, "PURCHASES", name)
                }
                d.assets += asset
                asset.getString("id")
            }
            "finance.asset.profile.save" -> {
                val asset = d.assets.firstOrNull { it.getString("id") == p.optString("id") } ?: fail(404, "not_found", "El activo no existe.")
                if (p.optLong("expectedVersion") != asset.getLong("profileVersion")) {
                    fail(409, "FINANCE_VERSION_CONFLICT", "Otra persona actualizó este activo. Vuelve a abrirlo.")
                }
                listOf("brand", "model", "serialNumber", "photoRef", "notes", "name").forEach { if (p.has(it)) asset.put(it, p.get(it)) }
                asset.put("profileVersion", asset.getLong("profileVersion") + 1).getString("id")
            }
            "finance.gateway.save" -> {
                paidOnly(ws)
                val name = p.optString("name").trim().ifBlank { fail(422, "validation_failed", "Escribe el nombre de la pasarela.") }
                if (p.optLong("feeBasisPoints") !in 0L..10_000L || p.optLong("fixedFeeCents") < 0L) fail(422, "validation_failed", "Revisa la comisión.")
                val gateway = d.gateways.firstOrNull { it.getString("id") == p.optString("id") }
                    ?: JSONObject().put("id", Cloud.id("gw")).also { d.gateways += it }
                listOf("method", "bankId", "feeBasisPoints", "fixedFeeCents", "active").forEach { if (p.has(it)) gateway.put(it, p.get(it)) }
                gateway.put("name", name).getString("id")
            }
            else -> fail(422, "FINANCE_KIND_UNSUPPORTED", "Esta operación financiera no está disponible.")
        }
    }

    private fun quote(base: JSONObject, p: JSONObject): JSONObject {
        var subtotal = 0L
        var discount = 0L
        val lines = JSONArray()
        val rows = p.optJSONArray("lines") ?: JSONArray()
        for (i in 0 until rows.length()) {
            val line = rows.getJSONObject(i)
            val quantity = line.optLong("quantityMicro", 1_000_000L)
            val gross = line.optLong("expectedPrice", line.optLong("unitPriceCents")) * quantity / 1_000_000L
            val percent = line.optDouble("discountPercent", 0.0).coerceIn(0.0, 100.0)
            val off = Math.round(gross * percent / 100.0)
            subtotal += gross; discount += off
            lines.put(JSONObject().put("itemId", line.optString("itemId")).put("name", line.optString("name", line.optString("itemId")))
                .put("subtotalCents", gross).put("discountCents", off).put("totalCents", gross - off)
                .put("allocations", JSONArray().apply {
                    if (off > 0) put(JSONObject().put("lotCode", line.optString("lotCode")).put("quantity", quantity / 1_000_000.0).put("discountPercent", percent))
                }))
        }
        return base.put("subtotalCents", subtotal).put("discountCents", discount).put("totalCents", subtotal - discount)
            .put("lines", lines).put("quoteHash", hash(lines.toString()))
    }

    private fun movements(ws: Workspace, call: Call): JSONObject {
        val page = call.query("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val from = call.query("from")?.let(LocalDate::parse)
        val to = call.query("to")?.let(LocalDate::parse)
        val type = call.query("type") ?: "ALL"
        val reason = call.query("reason") ?: "ALL"
        val rows = read(call).movements.filter {
            (call.query("box") == null || it.getString("boxId") == call.query("box")) && within(it, from to to) &&
                (type == "ALL" || (type == "REVERSAL" && it.getString("category") == "REVERSAL") || it.getString("type") == type) &&
                (reason == "ALL" || it.getString("category") == reason)
        }.sortedByDescending { it.getString("date") + it.getLong("createdAt") }
        return ok(ws).put("page", page).put("total", rows.size).put("hasMore", rows.size > page * PAGE)
            .put("rows", JSONArray(rows.drop((page - 1) * PAGE).take(PAGE)))
    }

    /**
     * Each day of the month and each Monday–Sunday week within it: sales are IN movements of SALES and the POS's confirmed sales
     * paid otherwise than in cash, expenses every OUT but transfers and funds.
     */
    private fun weekly(ws: Workspace, month: String, call: Call): JSONObject {
        val ym = runCatching { YearMonth.parse(month) }.getOrElse { fail(400, "validation_failed", "Selecciona un mes válido.") }
        val branches = scope(call)
        val moves = read(ws, branches).movements
        // A sale paid by card, transfer or credit moves no cash but is a sale of its day, in its branch's point of sale.
        val cashless = branches.map { VenderRoutes.book(ws, it) }.distinct().flatMap { it.sales.values }
            .filter { it.optString("status") == "CONFIRMED" && it.optString("paymentMethod") != "CASH" }
        fun sales(day: LocalDate) = moves.filter { FinanceData.date(it) == day && it.getString("type") == "IN" && it.getString("category") == "SALES" }
            .sumOf { it.getLong("amountCents") } +
            cashless.filter { Instant.ofEpochMilli(it.getLong("createdAt")).atZone(VenderRoutes.zone).toLocalDate() == day }.sumOf { it.getLong("totalCents") }
        fun expenses(day: LocalDate) = moves.filter {
            FinanceData.date(it) == day && it.getString("type") == "OUT" && it.getString("category") !in setOf("TRANSFER", "FUNDS")
        }.sumOf { it.getLong("amountCents") }
        val days = (1..ym.lengthOfMonth()).map { ym.atDay(it) }
            .map { JSONObject().put("date", it.toString()).put("salesCents", sales(it)).put("expensesCents", expenses(it)) }
        val weeks = JSONArray()
        days.groupBy { LocalDate.parse(it.getString("date")).let { d -> (d.dayOfMonth + ym.atDay(1).dayOfWeek.value - 2) / 7 } }
            .forEach { (index, rows) ->
                weeks.put(JSONObject().put("week", index + 1).put("from", rows.first().getString("date")).put("to", rows.last().getString("date"))
                    .put("salesCents", rows.sumOf { it.getLong("salesCents") }).put("expensesCents", rows.sumOf { it.getLong("expensesCents") }))
            }
        return ok(ws).put("weeklyActivity", JSONObject().put("month", month).put("days", JSONArray(days)).put("weeks", weeks)
            .put("salesCents", days.sumOf { it.getLong("salesCents") }).put("expensesCents", days.sumOf { it.getLong("expensesCents") }))
    }

    private fun export(ws: Workspace, call: Call): JSONObject {
        val key = call.query("period") ?: "THIS_MONTH"
        val format = call.query("format").orEmpty().uppercase()
        val mime = MIME[format] ?: fail(400, "validation_failed", "Formato de exportación no disponible.")
        if (!paid(ws)) fail(403, "FEATURE_NOT_INCLUDED", "Impulsa permite exportar tus informes.")
        val d = read(call)
        val rows = d.movements.filter { within(it, range(key)) }.sortedBy { it.getString("date") + it.getLong("createdAt") }
            .map { listOf(it.getString("date"), d.boxes[it.getString("boxId")]?.optString("name") ?: it.optString("fundName", it.getString("boxId")), it.getString("type"),
                it.optString("categoryName"), it.optString("description"), "%.2f".format(java.util.Locale.ROOT, it.getLong("amountCents") / 100.0)) }
        val header = listOf("Fecha", "Caja", "Tipo", "Motivo", "Descripción", "Monto")
        val title = "${ws.name} · ${call.query("layout") ?: "Movimientos"} · $key"
        val bytes = when (format) {
            "CSV" -> (listOf(header) + rows).joinToString("\r\n", postfix = "\r\n") { row ->
                row.joinToString(",") { v -> if (v.any { it in ",\"\r\n" }) "\"" + v.replace("\"", "\"\"") + "\"" else v }
            }.toByteArray()
            // One line per movement, 48 lines a page.
            "PDF" -> linesPdf((listOf(listOf(title), header) + rows).map { it.joinToString("  |  ") }, 9f, 14f, 40f, 750f, 48)
            else -> ByteArrayOutputStream().also { out ->
                val book = Workbook(out, "BusinessStarter", "1.0")
                val sheet = book.newWorksheet("Movimientos")
                sheet.value(0, 0, title)
                (listOf(header) + rows).forEachIndexed { r, row -> row.forEachIndexed { c, v -> sheet.value(r + 1, c, v) } }
                book.finish()
            }.toByteArray()
        }
        val filename = "finanzas_${key}.${format.lowercase()}".replace(Regex("[^A-Za-z0-9_.-]"), "_")
        return ok(ws).put("period", period(key)).put("format", format).put("mime", mime).put("filename", filename)
            .put("content_base64", Base64.getEncoder().encodeToString(bytes)).put("sha256", sha256(bytes))
    }

    private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
