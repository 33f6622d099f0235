/*
 * STAND-IN for the QuameRia point-of-sale API (the /v1/vender/ paths), not the real one: points, shifts, sales, orders,
 * quotes, customers, alerts and branding kept in memory per workspace. Commands arrive as the full envelope
 * {workspace_id, branch_id?, operation_id, kind, payload} on /command; the result is kept by operation id for
 * /status. Receipts are real PDFs (Apache PDFBox) of the stored document.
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
    val customers = LinkedHashMap<String, JSONObject>()
    val alerts = LinkedHashMap<String, JSONObject>()
    val results = HashMap<String, JSONObject>()
    var branding = JSONObject()
    var reservedCents = 0L
    var vaultCents = 0L
    var serial = 0

    fun open(point: String) = shifts.values.lastOrNull { it.optString("pointId") == point && it.optString("status") == "OPEN" }
    fun find(id: String) = sales[id] ?: orders[id] ?: quotes[id] ?: shifts[id] ?: customers[id]
}

object VenderRoutes : Area {
    private const val PAGE = 10
    private val zone = ZoneId.of("America/El_Salvador")

    private fun book(call: Call) = call.workspace().let { ws -> ws to ws.area("vender") { VenderBook() } }
    private fun items(array: JSONArray?) = (0 until (array?.length() ?: 0)).map { array!!.getJSONObject(it) }
    private fun page(list: List<JSONObject>, offset: Int) =
        JSONArray(list.drop(offset).take(PAGE)) to (if (offset + PAGE < list.size) offset + PAGE else JSONObject.NULL)
    private fun money(cents: Long) = "%d.%02d".format(cents / 100, cents % 100)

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
            .put("bankCents", sales.filter { it.optString("paymentMethod") != "CASH" }.sumOf { it.getLong("totalCents") })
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
            .put("treasuryOpen", JSONObject().put("reservedCents", book.reservedCents).put("vaultAvailableCents", book.vaultCents))
            // Card payments of the open shift, to settle on close (no fee known yet; no banks in this stand-in's treasury).
            .put("digitalClose", JSONArray(book.sales.values.filter { shift != null && it.optString("sessionId") == shift.getString("id") && it.optString("paymentMethod") == "CARD" }
                .map { JSONObject().put("paymentId", it.getString("id")).put("grossCents", it.getLong("totalCents")).put("feeCents", JSONObject.NULL).put("state", it.optString("settlement", "PENDING")) }))
            .put("treasuryCardSettle", true).put("treasuryBanks", JSONArray())
            .put("capabilities", JSONObject().put("salesHistory", paid).put("salesAnalytics", paid))
            .put("alerts", JSONArray(book.alerts.values.toList()))
            // The POS catalog: the workspace's priced, active catalog products, then items only seen in sales.
            .put("products", JSONArray((FoodRoutes.sellable(ws) + book.sales.values.flatMap { items(it.optJSONArray("lines")) }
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
                if (opening - reserved > book.vaultCents) fail(409, "VENDER_VAULT_SHORT", "No hay efectivo suficiente en bóveda.")
                book.vaultCents -= opening - reserved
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
                book.vaultCents += counted - retained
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
                    Cloud.id("sale").also { book.sales[it] = document.put("id", it).put("kind", "SALE").put("number", number("V")).put("sessionId", shift.getString("id")).put("paymentMethod", payload.optString("paymentMethod").ifBlank { "CASH" }).put("status", "CONFIRMED") }
                        .also { book.quotes[payload.optString("quoteId")]?.put("state", "CONVERTED") }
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
                if (phone.isNotEmpty() && book.customers.values.any { it.optString("phone").filter(Char::isDigit) == phone }) fail(409, "VENDER_CUSTOMER_EXISTS", "Ya existe un cliente con ese teléfono.")
                Cloud.id("customer").also { book.customers[it] = JSONObject(payload.toString()).put("id", it).put("createdAt", now) }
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
            val (ws, book) = book(call)
            val search = call.query("search").orEmpty().trim().lowercase()
            val list = book.customers.values.filter { c -> search.isEmpty() || listOf("name", "phone", "dui").any { c.optString(it).lowercase().contains(search) } }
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
