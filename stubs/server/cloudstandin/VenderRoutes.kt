/*
 * STAND-IN for the QuameRia point-of-sale API (the /v1/vender/ paths), not the real one: points, shifts, sales, orders,
 * quotes, alerts and branding kept in memory per branch, as finance keeps its books. Customers are the workspace's customer
 * master (CustomerRoutes.kt), the vault is the Caja general of the branch's finance book and catalog items are the replica's rows.
 * Commands arrive as the full envelope {workspace_id, branch_id?, operation_id, kind, payload} on /command; the
 * result is kept by operation id for /status. Receipts are real PDFs (Apache PDFBox) of the stored document.
 */
package cloudstandin

import java.security.MessageDigest
import java.time.LocalDate
import java.time.ZoneId
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class VenderBook {
    val points = mutableListOf(JSONObject().put("id", "pos_main").put("name", "Caja principal"))
    val shifts = LinkedHashMap<String, JSONObject>()
    val sales = LinkedHashMap<String, JSONObject>()
    val orders = LinkedHashMap<String, JSONObject>()
    val quotes = LinkedHashMap<String, JSONObject>()
    val alerts = LinkedHashMap<String, JSONObject>()
    val results = HashMap<String, JSONObject>()
    var branding = JSONObject()
    var reservedCents = 0L
    var serial = 0

    fun open(point: String) = shifts.values.lastOrNull { it.optString("pointId") == point && it.optString("status") == "OPEN" }
    fun find(id: String) = sales[id] ?: orders[id] ?: quotes[id] ?: shifts[id]
}

object VenderRoutes : Area {
    private const val PAGE = 10
    val zone = ZoneId.of("America/El_Salvador")

    /** The point of sale of [branch]: the matrix's (also when no branch is given) is the workspace's "vender" area. */
    fun book(ws: Workspace, branch: String?) = ws.area(FinanceRoutes.branchArea(ws, "vender", branch)) { VenderBook() }
    private fun book(call: Call) = call.workspace().let { ws -> ws to book(ws, FinanceRoutes.branch(call)) }
    /** The finance book of the branch a call operates in. */
    private fun financeOf(call: Call) = FinanceRoutes.data(call.workspace(), FinanceRoutes.branch(call))
    private fun items(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }
    private fun page(list: List<JSONObject>, offset: Int) =
        JSONArray(list.drop(offset).take(PAGE)) to (if (offset + PAGE < list.size) offset + PAGE else JSONObject.NULL)
    private fun money(cents: Long) = "%d.%02d".format(cents / 100, cents % 100)

    /** Whether a shift is open at any point of [branches] (the finance area's sales box shows it). */
    fun shiftOpen(ws: Workspace, branches: List<String?>) = branches.any { branch -> book(ws, branch).shifts.values.any { it.optString("status") == "OPEN" } }

    /** A sale of any branch's point of sale. */
    fun sale(ws: Workspace, id: String) = FinanceRoutes.branches(ws).firstNotNullOfOrNull { book(ws, it).sales[id] }

    // The replica's active catalog items that have a sale price (the pricing path, /v1/pricing/base, or a purchase's price review sets it); a stocked one without stock can't be sold.
    private fun catalog(ws: Workspace) = operations(ws).rows("items").filter { it.getInt("active") == 1 && it.getLong("sale_price_cents") > 0 }
        .map { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")).put("category", "").put("priceCents", it.getLong("sale_price_cents"))
            .put("unavailable", it.getInt("track_stock") == 1 && it.getLong("stock_micro") <= 0) }

    // A customer of the master as the POS lists it: its id, name, first phone and DUI.
    private fun customerView(c: JSONObject) = JSONObject().put("id", c.getString("customer_account_id")).put("name", c.optString("legal_name"))
        .put("phone", c.optJSONArray("contacts")?.optJSONObject(0)?.optString("phone").orEmpty())
        .put("dui", items(c.optJSONArray("identities")).firstOrNull { it.optString("id_type") == "DUI" }?.optString("raw_value").orEmpty())

    // Each line is priced from its quantity (thousandths, 1_000 = one unit, as the app's cart counts) and unit price; the document total is their sum.
    private fun priced(lines: JSONArray?): Pair<JSONArray, Long> {
        val out = items(lines).map { line ->
            val quantity = line.optLong("quantityMicro")
            if (quantity <= 0 || line.optString("name").isBlank()) fail(422, "VENDER_LINE_INVALID", "Revisa las cantidades de la venta.")
            val unit = line.optLong("expectedPriceCents", line.optLong("priceCents"))
            JSONObject(line.toString()).put("unitPriceCents", unit).put("totalCents", (quantity * unit + 500) / 1_000)
        }
        if (out.isEmpty()) fail(422, "VENDER_EMPTY", "Agrega al menos un producto.")
        return JSONArray(out) to out.sumOf { it.getLong("totalCents") }
    }

    private fun shiftView(book: VenderBook, shift: JSONObject): JSONObject {
        val sales = book.sales.values.filter { it.optString("sessionId") == shift.getString("id") }
        val cash = sales.filter { it.optString("paymentMethod") == "CASH" }.sumOf { it.getLong("totalCents") }
        return JSONObject(shift.toString()).put("expectedCents", shift.getLong("openingCents") + cash)
            .put("previousDay", shift.optString("operatingDay") != LocalDate.now(zone).toString())
            .put("salesCents", sales.sumOf { it.getLong("totalCents") })
            .put("bankCents", sales.filter { it.optString("paymentMethod") !in setOf("CASH", "CREDIT") }.sumOf { it.getLong("totalCents") })
    }

    private fun context(call: Call): JSONObject {
        val (ws, book) = book(call)
        val point = call.query("pointId")?.takeIf { id -> book.points.any { it.getString("id") == id } } ?: book.points.first().getString("id")
        val shift = book.open(point)?.let { shiftView(book, it) }
        val paid = ws.planCode != "FREE"
        val bucket = call.query("orderBucket") ?: "PENDING"
        val orders = book.orders.values.filter { bucket == "ALL" || it.optString("status") == bucket }.reversed()
        val (orderPage, nextOrders) = page(orders, call.query("orderOffset")?.toIntOrNull() ?: 0)
        return JSONObject().put("workspace_id", ws.id).put("selectedPointId", point).put("points", JSONArray(book.points))
            .put("shift", shift ?: JSONObject.NULL)
            .put("summary", JSONObject().put("salesCents", shift?.getLong("salesCents") ?: 0L).put("bankCents", shift?.getLong("bankCents") ?: 0L))
            .put("treasuryOpen", JSONObject().put("reservedCents", book.reservedCents).put("vaultAvailableCents", financeOf(call).balance("GENERAL")))
            // Card payments of the open shift, to settle on close (no fee known yet; no banks in this stand-in's treasury).
            .put("digitalClose", JSONArray(book.sales.values.filter { shift != null && it.optString("sessionId") == shift.getString("id") && it.optString("paymentMethod") == "CARD" }
                .map { JSONObject().put("paymentId", it.getString("id")).put("grossCents", it.getLong("totalCents")).put("feeCents", JSONObject.NULL).put("state", it.optString("settlement", "PENDING")) }))
            .put("treasuryCardSettle", true).put("treasuryBanks", JSONArray())
            .put("capabilities", JSONObject().put("salesHistory", paid).put("salesAnalytics", paid))
            .put("alerts", JSONArray(book.alerts.values.toList()))
            // The POS catalog: the workspace's priced, active food products and catalog items, then items only seen in sales.
            .put("products", JSONArray((FoodRoutes.sellable(ws) + catalog(ws) + book.sales.values.flatMap { items(it.optJSONArray("lines")) }
                .map { JSONObject().put("id", it.optString("itemId")).put("name", it.optString("name")).put("category", it.optString("category")).put("priceCents", it.optLong("unitPriceCents")) })
                .distinctBy { it.optString("id") }))
            .put("orders", orderPage).put("nextOrderOffset", nextOrders)
            .put("quotes", JSONObject().put("pending", book.quotes.values.count { it.optString("state") == "PENDING" }).put("finalized", book.quotes.values.count { it.optString("state") != "PENDING" }))
            .put("branding", book.branding)
            .put("revision", ws.revision("vender"))
    }

    // Applies one command to the stored book and answers with the id of what it created or changed.
    private fun command(call: Call): JSONObject {
        val (ws, book) = book(call)
        val operation = call.body.optString("operation_id").ifBlank { fail(422, "VENDER_OPERATION_REQUIRED", "Falta la referencia de la operación.") }
        book.results[operation]?.let { return it }
        val payload = call.body.optJSONObject("payload") ?: JSONObject()
        val now = System.currentTimeMillis()
        val point = payload.optString("pointId").ifBlank { book.points.first().getString("id") }
        val number = { prefix: String -> "%s-%04d".format(prefix, ++book.serial) }
        val id: String = when (val kind = call.body.optString("kind")) {
            "shift.open" -> {
                if (book.open(point) != null) fail(409, "VENDER_SHIFT_OPEN", "Ya hay una caja abierta en este punto.")
                val opening = payload.optLong("openingCents")
                val reserved = if (payload.optBoolean("useReserved")) book.reservedCents else 0L
                if (opening < reserved) fail(422, "VENDER_OPENING_BELOW_RESERVED", "El fondo inicial no puede ser menor que el efectivo reservado.")
                val finance = financeOf(call)
                if (opening - reserved > finance.balance("GENERAL")) fail(409, "VENDER_VAULT_SHORT", "No hay efectivo suficiente en bóveda.")
                // The fund leaves Caja general for the sales box; the reserved cash is already there.
                if (opening > reserved) {
                    finance.transfer("GENERAL", "POS1", opening - reserved, "Fondo de apertura de caja")
                }
                book.reservedCents -= reserved
                Cloud.id("shift").also { book.shifts[it] = JSONObject().put("id", it).put("pointId", point).put("status", "OPEN").put("openingCents", opening).put("operatingDay", LocalDate.now(zone).toString()).put("openedAt", now) }
            }
            "shift.close" -> {
                val shift = book.shifts[payload.optString("sessionId")]?.takeIf { it.optString("status") == "OPEN" } ?: fail(409, "VENDER_SHIFT_CLOSED", "Esta caja ya no está abierta.")
                val expected = shiftView(book, shift).getLong("expectedCents")
                val counted = payload.optLong("countedCents", -1L).takeIf { it >= 0 } ?: fail(422, "VENDER_COUNT_REQUIRED", "Escribe el efectivo contado.")
                if (payload.optLong("expectedCents", expected) != expected) fail(409, "VENDER_EXPECTED_CHANGED", "El efectivo esperado cambió; actualiza antes de cerrar.")
                if (counted != expected && (!payload.optBoolean("confirmAdjustment") || payload.optString("note").isBlank())) fail(422, "VENDER_DIFFERENCE_UNCONFIRMED", "Explica y confirma la diferencia de efectivo.")
                val retained = payload.optLong("retainedCents").coerceIn(0L, counted)
                book.reservedCents += retained
                // A shortfall leaves the sales box and a surplus enters it, so that after the close it holds only what is retained.
                if (counted != expected) financeOf(call).move("POS1", if (counted < expected) "OUT" else "IN", Math.abs(counted - expected), "ADJUSTMENT", payload.optString("note"))
                // The counted cash but what is retained goes back from the sales box to Caja general.
                if (counted > retained) {
                    financeOf(call).transfer("POS1", "GENERAL", counted - retained, "Cierre de caja")
                }
                shift.put("status", "CLOSED").put("expectedCents", expected).put("countedCents", counted).put("differenceCents", counted - expected)
                    .put("note", payload.optString("note")).put("retainedCents", retained).put("closedAt", now)
                items(payload.optJSONArray("cardSettlements")).forEach { book.sales[it.optString("paymentId")]?.put("settlement", "SETTLED")?.put("settledBankId", it.optString("bankId"))?.put("feeCents", it.optLong("actualFeeCents")) }
                shift.getString("id")
            }
            "sale.create", "order.create", "ORDER_SUBMIT" -> {
                val (lines, total) = priced(payload.optJSONArray("lines"))
                val document = JSONObject(payload.toString()).put("lines", lines).put("totalCents", total).put("createdAt", now)
                    .put("customerName", payload.optString("customerName")).put("pointId", point)
                if (kind == "sale.create") {
                    val shift = book.open(point) ?: fail(409, "VENDER_SHIFT_REQUIRED", "Abre la caja antes de registrar ventas.")
                    val method = payload.optString("paymentMethod").ifBlank { "CASH" }
                    // A credit sale needs a customer whose record allows credit; its receivable goes to the replica.
                    val debtor = if (method != "CREDIT") null else CustomerRoutes.find(ws, payload.optString("customerId"))
                        ?.takeIf { it.optJSONObject("commercial")?.optJSONObject("credit")?.optString("payment_mode") == "CREDIT" }
                        ?: fail(422, "VENDER_CREDIT_NOT_ALLOWED", "Este cliente no tiene crédito autorizado.")
                    // Catalog items of the replica leave its stock; all are checked before any moves.
                    val ops = operations(ws)
                    val stocked = items(lines).filter { ops.find("items", it.optString("itemId")) != null }
                    stocked.groupBy { it.getString("itemId") }.forEach { (item, sold) ->
                        val row = ops.item(item)
                        if (row.getInt("track_stock") == 1 && row.getLong("stock_micro") < sold.sumOf { it.getLong("quantityMicro") }) fail(409, "VENDER_STOCK_SHORT", "${row.getString("name")}: existencia insuficiente.")
                    }
                    Cloud.id("sale").also { book.sales[it] = document.put("id", it).put("kind", "SALE").put("number", number("V")).put("sessionId", shift.getString("id")).put("paymentMethod", method).put("status", "CONFIRMED") }
                        .also { book.quotes[payload.optString("quoteId")]?.put("state", "CONVERTED") }
                        // A charged order is paid and delivered.
                        .also { book.orders[payload.optString("orderId")]?.put("payment", "PAID")?.put("status", "DELIVERED") }
                        .also { sale ->
                            stocked.forEach { ops.stock(it.getString("itemId"), -it.getLong("quantityMicro"), "SALE", sale) }
                            debtor?.let { ops.add("receivables", "customer_id" to it.getString("mobile_customer_id"), "reference_id" to sale, "original_cents" to total, "outstanding_cents" to total) }
                            if (stocked.isNotEmpty() || debtor != null) ops.revision++
                            // A cash sale enters the sales box in finance.
                            if (method == "CASH") financeOf(call).move("POS1", "IN", total, "SALES", "Venta ${book.sales.getValue(sale).getString("number")}")
                        }
                } else {
                    Cloud.id("order").also { book.orders[it] = document.put("id", it).put("kind", "ORDER").put("number", number("P")).put("payment", payload.optString("payment").ifBlank { "PENDING" }).put("status", "PENDING") }
                }
            }
            "quote.save" -> {
                val (lines, total) = priced(payload.optJSONArray("lines"))
                val existing = payload.optString("id").takeIf { it.isNotBlank() }?.let { book.quotes[it] ?: fail(404, "not_found", "La cotización no existe.") }
                if (existing != null && existing.optString("state") != "PENDING") fail(409, "VENDER_QUOTE_FINALIZED", "La cotización ya fue finalizada.")
                val quote = existing ?: Cloud.id("quote").let { JSONObject().put("id", it).put("displayNumber", number("COT")).put("state", "PENDING").put("date", LocalDate.now(zone).toString()) }
                listOf("clientName", "documentNumber", "phone", "customerId", "validUntil").forEach { quote.put(it, payload.optString(it)) }
                quote.put("lines", lines).put("totalCents", total).put("total", money(total)).put("createdAt", now)
                quote.getString("id").also { book.quotes[it] = quote }
            }
            "customer.create" -> {
                if (payload.optString("name").isBlank()) fail(422, "VENDER_CUSTOMER_NAME", "Escribe el nombre del cliente.")
                val phone = payload.optString("phone").filter(Char::isDigit)
                if (phone.isNotEmpty() && CustomerRoutes.all(ws).any { customerView(it).optString("phone").filter(Char::isDigit) == phone }) fail(409, "VENDER_CUSTOMER_EXISTS", "Ya existe un cliente con ese teléfono.")
                // Registered in the customer master, as Clientes' express registration does.
                val identities = JSONArray().apply { payload.optString("dui").takeIf { it.isNotBlank() }?.let { put(JSONObject().put("id_type", "DUI").put("issuing_country", "SV").put("value", it)) } }
                CustomerRoutes.create(call, JSONObject().put("legal_name", payload.optString("name")).put("person_type", "NATURAL").put("identities", identities)
                    .put("contacts", JSONArray().put(JSONObject().put("name", payload.optString("name")).put("phone", payload.optString("phone")))), null).getString("customer_account_id")
            }
            "alert.send" -> {
                val document = payload.optString("documentId")
                if (document.isNotBlank() && book.find(document) == null) fail(404, "not_found", "El documento no existe.")
                Cloud.id("alert").also { book.alerts[it] = JSONObject().put("id", it).put("kind", payload.optString("kind").ifBlank { "ORDER" }).put("message", payload.optString("message")).put("documentId", document).put("createdAt", now).put("canReceive", true).put("receivedHere", false).put("status", "SENT").put("logoRef", book.branding.optString("logoRef")) }
            }
            else -> fail(422, "VENDER_KIND_UNKNOWN", "Operación no reconocida.")
        }
        ws.bump("vender")
        return JSONObject().put("success", true).put("workspace_id", ws.id).put("operation_id", operation).put("id", id).put("pointId", point)
            .also { book.results[operation] = it }
    }

    private fun receipt(document: JSONObject, business: String): Pair<ByteArray, String> {
        val text = buildList {
            add(business)
            add("Recibo ${document.optString("number", document.optString("displayNumber"))}")
            add(java.time.Instant.ofEpochMilli(document.optLong("createdAt")).atZone(zone).toLocalDateTime().withNano(0).toString().replace('T', ' '))
            document.optString("customerName", document.optString("clientName")).takeIf { it.isNotBlank() }?.let { add("Cliente: $it") }
            items(document.optJSONArray("lines")).forEach { line ->
                val quantity = line.optLong("quantityMicro").toBigDecimal().movePointLeft(3).stripTrailingZeros().toPlainString()
                add("$quantity x ${line.optString("name")}  $${money(line.optLong("totalCents"))}")
            }
            add("Total: $${money(document.optLong("totalCents"))}")
        }
        val pdf = linesPdf(text, 11f, 15f, 50f, 740f)
        return pdf to text.joinToString("\n")
    }

    override fun routes(r: Router) {
        r.get("/v1/vender/context") { context(it) }
        r.post("/v1/vender/command") { command(it) }
        r.get("/v1/vender/status") { call ->
            val (ws, book) = book(call)
            val result = book.results[call.query("operationId").orEmpty()]
            JSONObject().put("workspace_id", ws.id).put("found", result != null).put("result", result ?: JSONObject.NULL)
        }
        r.get("/v1/vender/quotes") { call ->
            val (ws, book) = book(call)
            val search = call.query("search").orEmpty().trim().lowercase()
            val bucket = call.query("bucket") ?: "PENDING"
            val state = call.query("state") ?: "ALL"
            val from = call.query("from").orEmpty()
            val to = call.query("to").orEmpty()
            val list = book.quotes.values.filter { q ->
                (bucket == "ALL" || (bucket == "PENDING") == (q.optString("state") == "PENDING")) &&
                    (state == "ALL" || q.optString("state") == state) &&
                    (from.isBlank() || q.optString("date") >= from) && (to.isBlank() || q.optString("date") <= to) &&
                    (search.isEmpty() || listOf("displayNumber", "clientName", "documentNumber", "phone").any { q.optString(it).lowercase().contains(search) })
            }.reversed()
            val (items, next) = page(list, call.query("offset")?.toIntOrNull() ?: 0)
            JSONObject().put("workspace_id", ws.id).put("items", items).put("nextOffset", next)
                .put("pending", book.quotes.values.count { it.optString("state") == "PENDING" })
                .put("finalized", book.quotes.values.count { it.optString("state") != "PENDING" })
        }
        // Sales history: a paid plan reads any day range (premium true); an unpaid one only today's sales (premium false).
        r.get("/v1/vender/history") { call ->
            val (ws, book) = book(call)
            val paid = ws.planCode != "FREE"
            val today = LocalDate.now(zone).toString()
            val from = if (paid) call.query("from").orEmpty().ifBlank { today } else today
            val to = if (paid) call.query("to").orEmpty().ifBlank { today } else today
            val list = book.sales.values.filter { java.time.Instant.ofEpochMilli(it.optLong("createdAt")).atZone(zone).toLocalDate().toString() in from..to }.reversed()
            val (items, next) = page(list, call.query("offset")?.toIntOrNull() ?: 0)
            JSONObject().put("workspace_id", ws.id).put("premium", paid).put("from", from).put("to", to).put("items", items).put("nextOffset", next)
                .put("count", list.size).put("totalCents", list.sumOf { it.getLong("totalCents") })
        }
        r.get("/v1/vender/customers") { call ->
            val ws = call.workspace()
            val search = call.query("search").orEmpty().trim().lowercase()
            val list = CustomerRoutes.all(ws).map(::customerView).filter { c -> search.isEmpty() || listOf("name", "phone", "dui").any { c.optString(it).lowercase().contains(search) } }
                .sortedBy { it.optString("name").lowercase() }
            val (items, next) = page(list, call.query("offset")?.toIntOrNull() ?: 0)
            JSONObject().put("workspace_id", ws.id).put("items", items).put("count", list.size).put("nextOffset", next)
        }
        r.get("/v1/vender/detail") { call ->
            val (ws, book) = book(call)
            val document = book.find(call.query("id").orEmpty()) ?: fail(404, "not_found", "El documento no existe.")
            JSONObject(document.toString()).put("workspace_id", ws.id)
        }
        r.get("/v1/vender/document") { call ->
            val (ws, book) = book(call)
            val id = call.query("id").orEmpty()
            val document = book.sales[id] ?: book.orders[id] ?: book.quotes[id] ?: fail(404, "not_found", "El documento no existe.")
            val (pdf, text) = receipt(document, ws.name)
            val encoder = Base64.getEncoder()
            JSONObject().put("workspace_id", ws.id).put("mime", "application/pdf").put("base64", encoder.encodeToString(pdf))
                .put("sha256", MessageDigest.getInstance("SHA-256").digest(pdf).joinToString("") { "%02x".format(it) })
                .put("filename", "recibo-${document.optString("number", document.optString("displayNumber"))}.pdf")
                .put("textBase64", encoder.encodeToString(text.toByteArray()))
        }
        r.post("/v1/vender/price") { call ->
            val (ws, _) = book(call)
            val (lines, total) = priced(call.body.optJSONObject("payload")?.optJSONArray("lines"))
            JSONObject().put("workspace_id", ws.id).put("lines", lines).put("totalCents", total)
        }
        r.post("/v1/vender/branding") { call ->
            val (ws, book) = book(call)
            book.branding = JSONObject((call.body.optJSONObject("payload") ?: JSONObject()).toString())
            ws.bump("vender")
            JSONObject().put("workspace_id", ws.id).put("branding", book.branding)
        }
        r.post("/v1/vender/alerts/*") { call ->
            val (ws, book) = book(call)
            val alert = book.alerts[call.rest.removeSuffix("/receive")]?.takeIf { call.rest.endsWith("/receive") } ?: fail(404, "not_found", "La alerta no existe.")
            val received = JSONObject(alert.toString())
            alert.put("receivedHere", true).put("canReceive", false).put("status", "RECEIVED")
            ws.bump("vender")
            JSONObject().put("workspace_id", ws.id).put("alert", received)
        }
    }
}
