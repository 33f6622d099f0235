package cloudstandin

// Stand-in for the cloud API's food and mobile-inventory area (/v1/food/*, /v1/mobile-inventory/*):
// in-memory state per workspace, answers computed from what was stored and what the request sent.

import java.math.BigDecimal
import java.math.RoundingMode
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object FoodRoutes : Area {
    private class Shop {
        var configured = false; var sector = ""; var modes = JSONArray(); var free = JSONObject(); var features = JSONArray()
        var sequence = 0L; var windowVersion = 0
        val warehouses = linkedMapOf("wh-main" to JSONObject().put("id", "wh-main").put("name", "Bodega principal").put("code", "B1").put("version", 1))
        val points = linkedMapOf<String, JSONObject>(); val products = linkedMapOf<String, JSONObject>()
        val balances = mutableMapOf<String, MutableMap<String, BigDecimal>>(); val balanceSeq = mutableMapOf<String, Long>()
        val costs = mutableMapOf<String, BigDecimal>(); val recipes = linkedMapOf<String, JSONObject>()
        val productions = mutableListOf<JSONObject>(); val approvals = linkedMapOf<String, JSONObject>()
        val suppliers = linkedMapOf<String, JSONObject>(); val purchases = linkedMapOf<String, JSONObject>()
        val costDocuments = mutableListOf<JSONObject>(); val counts = mutableListOf<JSONObject>()
        val windows = mutableListOf<JSONObject>(); val movements = mutableListOf<JSONObject>()
        val choices = mutableListOf<JSONObject>(); val answers = mutableMapOf<String, JSONObject>()
        /** The workspace this shop belongs to, whose shared inventory (the replica's items) purchases also reach. */
        lateinit var ws: Workspace
        // The workspace's replica (its catalog rows, and the tables food stock moves are mirrored in); its counts assigned by the web.
        val ops get() = operations(ws)
        val assigned = mutableListOf<JSONObject>()
    }

    override fun routes(r: Router) {
        r.on("*", "/v1/food/*") { handle(it) }
        r.on("*", "/v1/mobile-inventory/*") { handle(it) }
    }

    /** A count the web assigns to the workspace's staff: [itemId] in the main warehouse (see StandIn.assignCount). */
    fun assignCount(workspace: Workspace, itemId: String) = workspace.area("food") { Shop() }.assigned
        .add(JSONObject().put("id", "asg-${UUID.randomUUID()}").put("itemId", itemId).put("warehouseId", "wh-main").put("status", "ASSIGNED"))

    /** The catalog's stocked items (replica rows that are not food products), in the product shape counts read. */
    private fun catalogItems(shop: Shop, items: JSONArray) = shop.ops.rows("items")
        .filter { it.getInt("active") == 1 && it.getInt("track_stock") == 1 && !shop.products.containsKey(it.getString("id")) }.forEach {
            val id = it.getString("id"); val quantity = Inventory.quantity(it.getLong("stock_micro"))
            items.put(JSONObject().put("itemId", id).put("name", it.getString("name")).put("unit", it.getString("unit_name")).put("quantity", quantity)
                .put("balances", JSONArray().put(JSONObject().put("warehouseId", "wh-main").put("quantity", quantity).put("expectedLedgerSequence", shop.balanceSeq["$id|wh-main"] ?: 0))))
        }

    /** A count of a catalog item: its replica stock becomes the counted quantity (COUNT movement), the count is closed and its assignment done. */
    private fun countCatalog(shop: Shop, item: JSONObject, p: JSONObject, operation: String): String {
        val id = item.getString("id"); val wh = warehouse(shop, p.getString("warehouseId"))
        if (p.optLong("expectedLedgerSequence", -1) != (shop.balanceSeq["$id|$wh"] ?: 0L))
            refuse(409, "LEDGER_MOVED", "El inventario cambió desde tu consulta. Actualiza y vuelve a contar.")
        val counted = dec(p.opt("quantity"), "conteo")
        shop.ops.stock(id, Inventory.micro(text(counted)) - item.getLong("stock_micro"), "COUNT", operation); shop.ops.revision++
        shop.sequence += 1; shop.balanceSeq["$id|$wh"] = shop.sequence
        shop.assigned.removeIf { it.optString("itemId") == id }
        return "count-${shop.counts.size + 1}".also { shop.counts += JSONObject().put("id", it).put("number", "CNT-${shop.counts.size + 1}").put("status", "CLOSED").put("itemId", id)
            .put("warehouseId", wh).put("quantity", text(counted)).put("sequence", shop.sequence).put("countedAt", Instant.now().toString()) }
    }

    /** Mirrors a food stock movement into the replica (the item's row and an inventory movement under the shared ledger's reason), as the shared inventory keeps it. */
    private fun mirror(shop: Shop, row: JSONObject) {
        val ops = shop.ops
        fun micro(value: BigDecimal) = value.movePointRight(3).setScale(0, RoundingMode.HALF_UP).toLong()
        val id = row.getString("item_id"); val product = shop.products[id] ?: return
        if (ops.find("items", id) == null) Inventory.create(ops, JSONObject().put("item_id", id).put("name", product.optString("name")).put("unit", product.optString("unit", "unidad"))
            .put("type", when (product.optString("nature")) { "INGREDIENT" -> "INPUT"; "RESALE" -> "MERCHANDISE"; else -> "PRODUCED" }).put("sale_price_cents", product.optLong("priceCents")))
        val total = shop.balances[id]?.values?.fold(BigDecimal.ZERO, BigDecimal::add) ?: BigDecimal.ZERO
        ops.item(id).put("stock_micro", micro(total))
        ops.add("inventory_movements", "item_id" to id, "quantity_micro" to micro(BigDecimal(row.getString("quantity"))), "reason" to when (val type = row.getString("movement_type")) {
                "PURCHASE" -> "PURCHASE_RECEIPT"; "COUNT" -> "COUNT_ADJUSTMENT"; "PRODUCTION_CONSUME" -> "TRANSFORM_CONSUME"; "PRODUCTION_OUTPUT" -> "TRANSFORM_OUTPUT"; else -> type
            },
            "reference_id" to row.getString("reference_number").ifBlank { row.getString("id") }, "balance_micro" to micro(total))
        ops.revision++
    }

    /** Answers one request of this area for the caller's workspace; the costing features follow its plan (FREE = unpaid). */
    private fun handle(call: Call): JSONObject {
        val workspace = call.workspace()
        val shop = workspace.area("food") { Shop() }
        shop.ws = workspace
        val paid = workspace.planCode != "FREE"
        val query = { name: String -> call.query(name) }
        return when ("${call.method} ${call.path}") {
            "GET /v1/food/context" -> foodContext(shop, workspace.id, paid)
            "GET /v1/mobile-inventory/context" -> inventoryContext(shop, workspace.id, paid).also { catalogItems(shop, it.getJSONArray("items")) }
            "GET /v1/mobile-inventory/count-assignments" -> JSONObject().put("assignedCounts", JSONArray(shop.assigned))
            "POST /v1/food/command", "POST /v1/mobile-inventory/command" -> command(shop, workspace.id, call.path.startsWith("/v1/food"), call.body, paid)
            // Items of the shared inventory (/v1/inventory) answer from its rows; food products from the shop.
            "GET /v1/mobile-inventory/item" -> if (shared(shop, workspace, query("id"))) Inventory.mobileItem(operations(workspace), query("id")!!, paid) else item(shop, query("id").orEmpty(), paid)
            "GET /v1/mobile-inventory/movement" -> if (shop.movements.none { it.getString("id") == query("id") } && operations(workspace).find("inventory_movements", query("id").orEmpty()) != null)
                JSONObject().put("document", Inventory.ledgerRow(operations(workspace), operations(workspace).find("inventory_movements", query("id")!!)!!)).put("warehouse", JSONObject().put("name", "Bodega principal"))
                else movement(shop, query("id").orEmpty())
            "GET /v1/mobile-inventory/ledger" -> ledger(shop, query, if (shared(shop, workspace, query("item_id"))) Inventory.mobileLedger(operations(workspace), query) else null)
            "GET /v1/mobile-inventory/export" -> export(shop, query, if (shared(shop, workspace, query("item_id"))) Inventory.mobileLedger(operations(workspace), query) else null)
            "GET /v1/mobile-inventory/purchases" -> JSONObject().put("purchases", JSONArray(shop.purchases.values.reversed()))
            // The purchase's own fields at the top of the answer, where the purchase detail reads them.
            "GET /v1/mobile-inventory/purchase" -> JSONObject((shop.purchases[query("id")] ?: refuse(404, "PURCHASE_NOT_FOUND", "La compra no existe.")).toString())
            else -> refuse(404, "not_found", "Ruta no disponible.")
        }.put("success", true).put("workspace_id", workspace.id)
    }

    /** The catalog products a point of sale can sell (active, with a sale price), in the vender context's product shape. */
    fun sellable(workspace: Workspace): List<JSONObject> = workspace.area("food") { Shop() }.products.values
        .filter { it.optBoolean("active", true) && it.optLong("priceCents") > 0 }
        .map { JSONObject().put("id", it.getString("itemId")).put("name", it.optString("name")).put("category", it.optString("category")).put("priceCents", it.getLong("priceCents")) }

    private fun refuse(status: Int, code: String, message: String): Nothing = fail(status, code, message)
    private fun dec(value: Any?, name: String): BigDecimal = value?.toString()?.toBigDecimalOrNull()
        ?: refuse(422, "INVALID_QUANTITY", "La cantidad de $name no es válida.")
    private fun text(value: BigDecimal) = value.stripTrailingZeros().toPlainString()
    private fun rows(array: JSONArray?) = (0 until (array?.length() ?: 0)).mapNotNull { array!!.optJSONObject(it) }
    private fun product(shop: Shop, id: String) = shop.products[id] ?: refuse(422, "ITEM_NOT_FOUND", "El producto no existe en este negocio.")
    private fun warehouse(shop: Shop, id: String) = shop.warehouses[id]?.getString("id") ?: refuse(422, "WAREHOUSE_NOT_FOUND", "La bodega no existe en este negocio.")
    private fun balance(shop: Shop, item: String, warehouse: String) = shop.balances[item]?.get(warehouse) ?: BigDecimal.ZERO

    /** Moves stock and writes the kardex row; a result below zero is refused before anything changes. */
    private fun move(shop: Shop, item: String, warehouse: String, delta: BigDecimal, type: String, reference: String, notes: String, unitCost: BigDecimal? = null): JSONObject {
        val after = balance(shop, item, warehouse) + delta
        if (after.signum() < 0) refuse(409, "INSUFFICIENT_STOCK", "Existencia insuficiente de ${product(shop, item).optString("name")}: hay ${text(balance(shop, item, warehouse))}.")
        if (unitCost != null && delta.signum() > 0) {
            val before = shop.balances[item]?.values?.fold(BigDecimal.ZERO, BigDecimal::add) ?: BigDecimal.ZERO
            val old = shop.costs[item] ?: BigDecimal.ZERO
            shop.costs[item] = if ((before + delta).signum() == 0) unitCost
                else (old * before.max(BigDecimal.ZERO) + unitCost * delta).divide(before.max(BigDecimal.ZERO) + delta, 6, RoundingMode.HALF_UP)
        }
        shop.balances.getOrPut(item) { mutableMapOf() }[warehouse] = after
        shop.sequence += 1; shop.balanceSeq["$item|$warehouse"] = shop.sequence
        return JSONObject().put("id", "mv-${shop.sequence}").put("item_id", item).put("warehouse_id", warehouse)
            .put("movement_type", type).put("effective_at", Instant.now().toString()).put("reference_number", reference)
            .put("number", shop.sequence).put("quantity", text(delta)).put("after_quantity", text(after))
            .put("unit_cost", text(unitCost ?: shop.costs[item] ?: BigDecimal.ZERO)).put("notes", notes).put("status", "POSTED")
            .also { shop.movements += it; mirror(shop, it) }
    }

    private fun productView(shop: Shop, p: JSONObject): JSONObject {
        val id = p.getString("itemId")
        val balances = shop.warehouses.keys.filter { shop.balances[id]?.containsKey(it) == true }.map {
            JSONObject().put("warehouseId", it).put("quantity", text(balance(shop, id, it))).put("available", text(balance(shop, id, it)))
                .put("expectedLedgerSequence", shop.balanceSeq["$id|$it"] ?: 0)
        }
        val total = text(shop.balances[id]?.values?.fold(BigDecimal.ZERO, BigDecimal::add) ?: BigDecimal.ZERO)
        return JSONObject(p.toString()).put("quantity", total).put("available", total).put("balances", JSONArray(balances))
            .put("expectedLedgerSequence", shop.sequence).put("unitCost", shop.costs[id]?.let(::text) ?: JSONObject.NULL)
    }

    private fun foodContext(shop: Shop, workspace: String, paid: Boolean): JSONObject {
        val permissions = JSONObject()
        listOf("catalog", "catalogDelete", "inventory", "pos", "profile", "recipe", "viewCost").forEach { permissions.put(it, true) }
        // The owner administers the free sale (the enable/disable calls below).
        permissions.put("capabilities", true)
        val fields = JSONArray(listOf("family" to "Familia", "group" to "Grupo", "type" to "Tipo", "classification" to "Clasificación")
            .map { (id, label) -> JSONObject().put("id", id).put("label", label) })
        fun family(scope: String) = JSONObject().put("fields", fields).put("choices", JSONArray(shop.choices.filter { it.optString("scope") == scope }))
        return JSONObject().put("workspace_id", workspace).put("configured", shop.configured).put("enabled", shop.configured)
            .put("sector", shop.sector).put("operationModes", shop.modes).put("automationEnabled", paid).put("permissions", permissions)
            .put("pointsOfSale", JSONArray(shop.points.values)).put("warehouses", JSONArray(shop.warehouses.values))
            .put("pointOfSaleLimit", JSONObject.NULL).put("warehouseLimit", JSONObject.NULL)
            .put("products", JSONArray(shop.products.values.map { productView(shop, it) }))
            .put("recipes", JSONArray(shop.recipes.values)).put("productions", JSONArray(shop.productions))
            .put("orders", JSONArray()).put("templates", JSONArray()).put("revision", shop.sequence)
            .put("serverTime", Instant.now().toString()).put("freeCapacity", shop.free).put("features", shop.features)
            .put("catalogOptions", JSONObject().put("productAttributes", family("PRODUCT")).put("itemAttributes", family("ITEM")))
    }

    private fun inventoryContext(shop: Shop, workspace: String, paid: Boolean) = JSONObject().put("workspace_id", workspace)
        .put("canPurchase", true).put("canSaveSupplier", true).put("canManageSuppliers", true)
        .put("canCosting", paid).put("canRetase", paid).put("canConfirmWindows", true)
        .put("suppliers", JSONArray(shop.suppliers.values)).put("purchases", JSONArray(shop.purchases.values))
        .put("costDocuments", JSONArray(shop.costDocuments)).put("counts", JSONArray(shop.counts))
        .put("countWindows", JSONArray(shop.windows)).put("assignedCounts", JSONArray(shop.assigned))
        .put("warehouses", JSONArray(shop.warehouses.values)).put("paymentSources", JSONArray().put(JSONObject().put("boxId", "caja-principal").put("method", "CASH").put("name", "Caja principal")))
        .put("productionApprovals", JSONArray(shop.approvals.values))
        .put("items", JSONArray(shop.products.values.map { productView(shop, it) })).put("baseSequence", shop.sequence)

    private fun command(shop: Shop, workspace: String, food: Boolean, body: JSONObject, paid: Boolean): JSONObject {
        val operation = body.optString("operation_id")
        val kind = body.optString("kind")
        val payload = body.optJSONObject("payload") ?: refuse(400, "INVALID_COMMAND", "La solicitud no trae datos.")
        if (operation.isBlank()) refuse(400, "INVALID_COMMAND", "La solicitud no trae referencia.")
        if (body.optBoolean("preview")) return JSONObject().put("preview", true).put("operation_id", operation)
            .put("baseSequence", shop.sequence).put("result", preview(shop, kind, payload))
        // A replayed operation_id gets the answer it got the first time, without applying it again.
        shop.answers[operation]?.let { return JSONObject(it.toString()) }
        var status = "COMPLETED"
        val resultId = if (food) foodCommand(shop, kind, payload, operation) { status = it }
            else inventoryCommand(shop, kind, payload, operation, paid)
        return JSONObject().put("operation_id", operation).put("result_id", resultId).put("status", status)
            .also { shop.answers[operation] = JSONObject(it.toString()).put("success", true).put("workspace_id", workspace) }
    }

    private fun foodCommand(shop: Shop, kind: String, p: JSONObject, operation: String, status: (String) -> Unit): String = when (kind) {
        "food.profile.set" -> {
            shop.configured = true; shop.sector = p.optString("sector"); shop.modes = p.optJSONArray("operationModes") ?: JSONArray()
            shop.free = JSONObject().put("pointOfSaleId", p.optString("freePointOfSaleId")).put("warehouseIds", p.optJSONArray("freeWarehouseIds") ?: JSONArray())
            "profile"
        }
        // The restaurant profile screen sends its settings under these paths as kinds.
        "/api/me/food/onboarding" -> {
            shop.configured = true; shop.sector = p.optString("sector"); shop.modes = p.optJSONArray("operationModes") ?: JSONArray(); "profile"
        }
        "/api/me/food/enable-free-sale", "/api/me/food/disable-free-sale" -> {
            val on = kind.endsWith("enable-free-sale")
            if (on && shop.points[p.optString("pointOfSaleId")] == null) refuse(422, "POS_REQUIRED", "Elige un punto de venta activo.")
            shop.features = if (on) JSONArray().put("FREE_SALE") else JSONArray(); "free-sale"
        }
        "/api/me/food/caja-libre-visibility" -> { shop.free.put("visible", p.optBoolean("visible")); "free-sale-visibility" }
        "food.pos.save" -> saveVersioned(shop.points, p, "pos") { it.put("name", p.getString("name")).put("warehouseId", warehouse(shop, p.getString("warehouseId"))).put("active", p.optBoolean("active", true)) }
        "food.product.save" -> {
            if (p.optString("name").isBlank()) refuse(422, "NAME_REQUIRED", "Escribe el nombre del producto.")
            val id = p.optString("itemId").ifBlank { "item-" + UUID.randomUUID() }
            val old = shop.products[id]
            if (old != null && p.has("expectedVersion") && p.optLong("expectedVersion") != old.getLong("version"))
                refuse(409, "VERSION_CONFLICT", "Otra persona cambió este producto. Actualiza y vuelve a intentar.")
            if (old == null && p.has("itemId")) refuse(422, "ITEM_NOT_FOUND", "El producto no existe en este negocio.")
            val stored = JSONObject(p.toString()).put("itemId", id).put("version", (old?.getLong("version") ?: 0) + 1)
                .put("stockMode", p.optString("stockMode", "NO_STOCK")).put("nature", p.optString("nature", "FINISHED")).put("unit", p.optString("unit", "unidad"))
                .put("sku", p.optString("barcode", old?.optString("sku").orEmpty())).put("updatedAt", Instant.now().toString())
                .put("catalog", JSONObject().put("canDelete", old == null || shop.movements.none { it.optString("item_id") == id })
                    .put("catalogSelections", p.optJSONObject("catalogSelections") ?: JSONObject()))
            stored.remove("expectedVersion"); stored.remove("expectedIdentityVersion")
            shop.products[id] = stored; id
        }
        "food.catalog.option.save" -> {
            val name = p.optString("name").trim().ifBlank { refuse(422, "NAME_REQUIRED", "Escribe el nombre de la opción.") }
            "opt-${shop.choices.size + 1}".also { shop.choices += JSONObject().put("id", it).put("scope", p.optString("scope")).put("field", p.optString("field")).put("parent", p.optString("parent")).put("label", name) }
        }
        "food.count" if shop.ops.find("items", p.optString("itemId")) != null && !shop.products.containsKey(p.optString("itemId")) ->
            countCatalog(shop, shop.ops.item(p.getString("itemId")), p, operation)
        "food.count" -> {
            val item = product(shop, p.getString("itemId")).getString("itemId"); val wh = warehouse(shop, p.getString("warehouseId"))
            if (p.optLong("expectedLedgerSequence", -1) != (shop.balanceSeq["$item|$wh"] ?: 0L))
                refuse(409, "LEDGER_MOVED", "El inventario cambió desde tu consulta. Actualiza y vuelve a contar.")
            val counted = dec(p.opt("quantity"), "conteo")
            val row = move(shop, item, wh, counted - balance(shop, item, wh), "COUNT", operation, p.optString("reason"))
            shop.counts += JSONObject().put("id", "count-${shop.counts.size + 1}").put("number", "CNT-${shop.counts.size + 1}").put("status", "CLOSED").put("itemId", item)
                .put("warehouseId", wh).put("quantity", text(counted)).put("sequence", shop.sequence).put("countedAt", row.getString("effective_at"))
            row.getString("id")
        }
        "food.waste" -> move(shop, product(shop, p.getString("itemId")).getString("itemId"), warehouse(shop, p.getString("warehouseId")),
            dec(p.opt("quantity"), "merma").negate(), "WASTE", operation, p.optString("reason")).getString("id")
        "food.receipt" -> {
            val quantity = dec(p.opt("quantity"), "entrada") * dec(p.opt("presentationFactor") ?: "1", "presentación")
            val cost = p.opt("totalCost")?.let { dec(it, "costo").divide(quantity, 6, RoundingMode.HALF_UP) }
            move(shop, product(shop, p.getString("itemId")).getString("itemId"), warehouse(shop, p.getString("warehouseId")), quantity,
                if (p.optString("kind") == "MANUAL_FINISHED") "MANUAL_FINISHED" else "PURCHASE", p.optString("reference"), p.optString("note"), cost).getString("id")
        }
        "food.recipe.save" -> {
            val components = rows(p.optJSONArray("components"))
            if (components.isEmpty()) refuse(422, "RECIPE_EMPTY", "La receta necesita al menos un ingrediente.")
            components.forEach { product(shop, it.optString("itemId")); dec(it.opt("quantity"), "ingrediente") }
            saveVersioned(shop.recipes, p, "recipe") {
                it.put("name", p.getString("name")).put("productItemId", p.optString("productItemId")).put("status", "PUBLISHED")
                    .put("yieldQuantity", p.optString("yieldQuantity", "1")).put("components", JSONArray(components)).put("steps", p.opt("steps") ?: JSONArray())
            }.also { id -> shop.products[p.optString("productItemId")]?.put("recipeId", id) }
        }
        "food.production.record" -> record(shop, p, operation).getString("id")
        "food.sale" -> {
            rows(p.optJSONArray("lines")).forEach { line ->
                val item = product(shop, line.optString("itemId"))
                if (item.optString("stockMode") !in setOf("NO_STOCK", "RECIPE_ON_DEMAND"))
                    move(shop, item.getString("itemId"), warehouse(shop, line.optString("warehouseId", p.optString("warehouseId", "wh-main"))),
                        dec(line.opt("quantity"), "venta").negate(), "SALE", operation, "")
            }
            status(if (p.optBoolean("asOrder")) "CONFIRMED" else "COMPLETED"); "sale-$operation"
        }
        else -> refuse(400, "UNKNOWN_KIND", "Operación de alimentos no reconocida: $kind.")
    }

    /** Inserts a new row or, with id and expectedVersion, updates the stored one when the version still matches. */
    private fun saveVersioned(map: MutableMap<String, JSONObject>, p: JSONObject, prefix: String, fill: (JSONObject) -> JSONObject): String {
        val id = p.optString("id").ifBlank { "$prefix-${map.size + 1}" }
        val old = map[id]
        if (old != null && p.has("expectedVersion") && p.optLong("expectedVersion") != old.optLong("version"))
            refuse(409, "VERSION_CONFLICT", "Otra persona cambió este registro. Actualiza y vuelve a intentar.")
        map[id] = fill(JSONObject().put("id", id).put("version", (old?.optLong("version") ?: 0) + 1)); return id
    }

    /** Production consumes each component from the warehouse and enters the good quantity of the product. */
    private fun record(shop: Shop, p: JSONObject, operation: String): JSONObject {
        val output = product(shop, p.getString("productItemId")); val wh = warehouse(shop, p.getString("warehouseId"))
        val good = dec(p.opt("goodQuantity"), "producción")
        val recipe = shop.recipes[output.optString("recipeId")]
        val components = rows(p.optJSONArray("components")).ifEmpty {
            val factor = good.divide(dec(recipe?.optString("yieldQuantity") ?: "1", "rendimiento"), 6, RoundingMode.HALF_UP)
            rows(recipe?.optJSONArray("components")).map { JSONObject(it.toString()).put("quantity", text(dec(it.opt("quantity"), "ingrediente") * factor)) }
        }
        // Every component is checked before the first one moves, so a refusal leaves no partial production.
        components.forEach { c -> if (balance(shop, product(shop, c.optString("itemId")).getString("itemId"), wh) < dec(c.opt("quantity"), "ingrediente"))
            refuse(409, "INSUFFICIENT_STOCK", "Existencia insuficiente de ${product(shop, c.optString("itemId")).optString("name")} para producir.") }
        var cost = BigDecimal.ZERO
        components.forEach { c ->
            val q = dec(c.opt("quantity"), "ingrediente"); cost += q * (shop.costs[c.optString("itemId")] ?: BigDecimal.ZERO)
            move(shop, c.optString("itemId"), wh, q.negate(), "PRODUCTION_CONSUME", operation, p.optString("reason"))
        }
        move(shop, output.getString("itemId"), wh, good, "PRODUCTION_OUTPUT", operation, p.optString("reason"), cost.divide(good, 6, RoundingMode.HALF_UP))
        return JSONObject().put("id", "prod-${shop.productions.size + 1}").put("recipeId", recipe?.optString("id") ?: "")
            .put("name", output.optString("name")).put("status", "COMPLETED").put("version", 1)
            .put("quantity", text(good)).put("goodQuantity", text(good)).also { shop.productions += it }
    }

    private fun purchaseLines(shop: Shop, p: JSONObject): List<JSONObject> = rows(p.optJSONArray("lines")).ifEmpty { rows(p.optJSONArray("services")).map { JSONObject(it.toString()).put("quantity", text(BigDecimal.valueOf(it.optLong("quantityMicro"), 3))).put("unitCost", it.optString("unitPrice")) } }.ifEmpty { refuse(422, "PURCHASE_EMPTY", "Agrega al menos una línea a la compra.") }.map { line ->
        val quantity = dec(line.opt("quantity"), "compra")
        val total = line.opt("totalCost")?.let { dec(it, "costo") } ?: (dec(line.opt("unitCost") ?: "0", "costo") * quantity)
        // A catalog item of the shared inventory (a retail business's stock) resolves among the replica's items, as the reads do.
        val catalog = line.optString("itemId").takeIf { shared(shop, shop.ws, it) }?.let { shop.ops.find("items", it) }
        val item = line.optString("itemId").takeIf { it.isNotBlank() }?.let { catalog?.getString("id") ?: product(shop, it).getString("itemId") }
        if (item != null) warehouse(shop, line.optString("warehouseId", "wh-main"))
        JSONObject(line.toString()).put("id", line.optString("id").ifBlank { UUID.randomUUID().toString() }).put("quantity", text(quantity))
            .put("total", text(total)).put("unitPrice", text(if (quantity.signum() == 0) total else total.divide(quantity, 6, RoundingMode.HALF_UP))).put("unitCost", text(if (quantity.signum() == 0) total else total.divide(quantity, 6, RoundingMode.HALF_UP)))
            .put("name", item?.let { shop.products[it]?.optString("name") } ?: catalog?.optString("name") ?: line.optString("description"))
            .put("afterQuantity", catalog?.let { text(BigDecimal.valueOf(it.getLong("stock_micro"), 3) + quantity) }
                ?: item?.let { text(balance(shop, it, line.optString("warehouseId", "wh-main")) + quantity) } ?: JSONObject.NULL)
    }

    private fun preview(shop: Shop, kind: String, p: JSONObject): JSONObject = when (kind) {
        "purchase.create" -> purchaseLines(shop, p).let { lines ->
            JSONObject().put("lines", JSONArray(lines)).put("total", text(lines.fold(BigDecimal.ZERO) { sum, l -> sum + BigDecimal(l.getString("total")) }))
                .put("costReview", JSONArray(priceReview(shop, lines)))
        }
        "cost.apply" -> costLines(shop, p).let { (purchase, amount, lines) ->
            JSONObject().put("purchaseId", purchase.getString("id")).put("amount", text(amount)).put("lines", JSONArray(lines))
                .put("costing", costing(purchase, listOf(costSource(p, amount, lines))))
        }
        "window.confirm" -> windowFingerprint(shop, p).let { windowFigures(shop, p).put("fingerprint", it).put("currentVersion", shop.windowVersion) }
            .put("coverage", JSONObject().put("status", windowCoverage(shop, p)))
        else -> refuse(400, "UNKNOWN_KIND", "Vista previa no disponible para $kind.")
    }

    /** The sale price review of the purchase's catalog items (the shared inventory's): each one's base price beside its cost after the purchase. */
    private fun priceReview(shop: Shop, lines: List<JSONObject>) = lines.filter { shared(shop, shop.ws, it.optString("itemId")) }.associateBy { it.getString("itemId") }.values.map { line ->
        JSONObject().put("itemId", line.getString("itemId")).put("name", line.optString("name")).put("resultingUnitCost", line.getString("unitCost"))
            .put("pricing", Inventory.basePrice(shop.ops, line.getString("itemId")).put("can_set", true))
    }

    /** Spreads an added charge over the purchase's inventory lines by their value. */
    private fun costLines(shop: Shop, p: JSONObject): Triple<JSONObject, BigDecimal, List<JSONObject>> {
        val purchase = shop.purchases[p.optString("invoiceId", p.optString("purchaseId"))] ?: refuse(422, "PURCHASE_NOT_FOUND", "La compra no existe.")
        val amount = dec(p.opt("amount"), "cargo")
        val lines = rows(purchase.optJSONArray("lines")).filter { it.optString("itemId").isNotBlank() }
        val base = lines.fold(BigDecimal.ZERO) { sum, l -> sum + BigDecimal(l.getString("total")) }
        return Triple(purchase, amount, lines.map { l ->
            val share = if (base.signum() == 0) BigDecimal.ZERO else amount * BigDecimal(l.getString("total")) / base
            JSONObject().put("lineId", l.getString("id")).put("itemId", l.getString("itemId")).put("name", l.optString("name")).put("allocated", text(share.setScale(2, RoundingMode.HALF_UP)))
        })
    }

    private fun costSource(p: JSONObject, amount: BigDecimal, lines: List<JSONObject>) = JSONObject().put("concept", p.optString("concept"))
        .put("amount", text(amount)).put("kind", p.optString("kind", "FINAL")).put("costKey", p.optString("costKey")).put("dueDate", p.optString("dueDate")).put("lines", JSONArray(lines))

    /** The purchase's acquisition cost: each inventory line's base value plus what the sources allocate to it. */
    private fun costing(purchase: JSONObject, sources: List<JSONObject>): JSONObject {
        val lines = rows(purchase.optJSONArray("lines")).filter { it.optString("itemId").isNotBlank() }.map { l ->
            val allocated = sources.flatMap { rows(it.optJSONArray("lines")) }.filter { it.optString("lineId") == l.getString("id") }
                .fold(BigDecimal.ZERO) { sum, a -> sum + BigDecimal(a.getString("allocated")) }
            val total = BigDecimal(l.getString("total")) + allocated
            JSONObject().put("name", l.optString("name")).put("quantity", l.getString("quantity")).put("unit", "u").put("baseValue", l.getString("total"))
                .put("allocated", text(allocated)).put("finalTotal", text(total)).put("finalUnitCost", text(total.divide(BigDecimal(l.getString("quantity")), 6, RoundingMode.HALF_UP)))
        }
        return JSONObject().put("status", if (sources.any { it.optString("kind") == "PROVISIONAL" }) "PROVISIONAL" else "FINAL").put("lines", JSONArray(lines)).put("sources", JSONArray(sources))
    }

    /** Two closed counts of one location, the opening before the closing, are ready to confirm; anything else still needs evidence. */
    private fun windowCoverage(shop: Shop, p: JSONObject): String {
        val (opening, closing) = listOf(p.optString("openingCountId"), p.optString("closingCountId")).map { id -> shop.counts.first { it.getString("id") == id } }
        return if (opening.optString("warehouseId") == closing.optString("warehouseId") && opening.optLong("sequence") < closing.optLong("sequence")) "READY_TO_CONFIRM" else "PENDING_EVIDENCE"
    }

    /**
     * The window's figures from what moved after the opening count up to the closing one: the sales whose stock left the replica (their
     * documents' totals and recorded cost), production's consumption and the waste at its cost (the food ledger's and the catalog's damage exits), in cents.
     */
    private fun windowFigures(shop: Shop, p: JSONObject): JSONObject {
        val (from, to) = listOf(p.optString("openingCountId"), p.optString("closingCountId")).map { id -> Instant.parse(shop.counts.first { it.getString("id") == id }.getString("countedAt")).toEpochMilli() }
        val moves = shop.ops.rows("inventory_movements").filter { it.getLong("created_at") in from + 1..to }
        fun cost(vararg reasons: String) = -moves.filter { it.getString("reason") in reasons }.sumOf { it.optLong("value_cents") }
        val sales = moves.filter { it.getString("reason") == "SALE" }.map { it.getString("reference_id") }.distinct()
        val salesCents = sales.sumOf { shop.ops.find("sales", it)?.getLong("total_cents") ?: VenderRoutes.sale(shop.ws, it)?.optLong("totalCents") ?: 0L }
        val wasteCents = shop.movements.filter { it.getString("movement_type") == "WASTE" && Instant.parse(it.getString("effective_at")).toEpochMilli() in from + 1..to }
            .sumOf { -(BigDecimal(it.getString("quantity")) * BigDecimal(it.getString("unit_cost"))).movePointRight(2).setScale(0, RoundingMode.HALF_UP).toLong() }
            .plus(-moves.filter { it.getLong("quantity_micro") < 0 && shop.ops.documents[it.getString("reference_id")]?.getJSONObject("body")?.optString("reason") == "DAMAGE" }.sumOf { it.optLong("value_cents") })
        val costCents = cost("SALE"); val productiveCents = cost("TRANSFORMATION_INPUT", "TRANSFORM_CONSUME")
        return JSONObject().put("saleCount", sales.size).put("salesCents", salesCents).put("recordedSaleCostCents", costCents).put("productiveCents", productiveCents)
            .put("aggregateMarginCents", salesCents - costCents - productiveCents).put("wasteCents", wasteCents)
    }

    private fun windowFingerprint(shop: Shop, p: JSONObject): String {
        val ids = listOf(p.optString("openingCountId"), p.optString("closingCountId"))
        if (ids.any { id -> shop.counts.none { it.getString("id") == id } }) refuse(422, "COUNT_NOT_FOUND", "Elige conteos cerrados.")
        return Integer.toHexString("${ids.joinToString("|")}|${shop.sequence}|${shop.windowVersion}".hashCode())
    }

    private fun inventoryCommand(shop: Shop, kind: String, p: JSONObject, operation: String, paid: Boolean): String = when (kind) {
        "supplier.save" -> {
            if (p.optString("name").isBlank()) refuse(422, "NAME_REQUIRED", "Escribe el nombre del proveedor.")
            val id = p.optString("id").ifBlank { "sup-${shop.suppliers.size + 1}" }
            val old = shop.suppliers[id]
            if (old != null && p.has("expected_version") && p.optLong("expected_version") != old.optLong("version"))
                refuse(409, "VERSION_CONFLICT", "Otra persona cambió este proveedor. Actualiza y vuelve a intentar.")
            shop.suppliers[id] = JSONObject(p.toString()).put("id", id).put("version", (old?.optLong("version") ?: 0) + 1).apply { remove("expected_version") }; id
        }
        "purchase.create" -> {
            val lines = purchaseLines(shop, p)
            // The sale prices changed in the review are checked before anything is recorded, then set as /v1/pricing/base sets them.
            val prices = rows(p.optJSONArray("priceUpdates")).onEach { Inventory.setPrice(shop.ops, it, apply = false) }
            val id = "pur-${shop.purchases.size + 1}"
            lines.filter { it.optString("itemId").isNotBlank() }.forEach {
                // A catalog item's stock and cost rise in the replica (its kardex row included).
                if (shared(shop, shop.ws, it.getString("itemId"))) shop.ops.stock(it.getString("itemId"), Inventory.micro(it.getString("quantity")), "PURCHASE", id,
                    BigDecimal(it.getString("unitCost")).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact())
                else move(shop, it.getString("itemId"), warehouse(shop, it.optString("warehouseId", "wh-main")), BigDecimal(it.getString("quantity")), "PURCHASE", id, p.optString("notes"), BigDecimal(it.getString("unitCost")))
            }
            val totalCents = lines.fold(BigDecimal.ZERO) { sum, l -> sum + BigDecimal(l.getString("total")) }.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact()
            shop.purchases[id] = JSONObject().put("id", id).put("kind", p.optString("kind", "INVENTORY")).put("number", id.uppercase())
                .put("totalCents", totalCents).put("outstandingCents", if (p.optString("paymentMethod") == "CREDIT") totalCents else 0)
                .put("canSaveSupplier", p.optString("supplierId").isBlank())
                .put("documentNumber", p.optString("documentNumber", p.optString("number"))).put("documentDate", p.optString("documentDate", p.optString("date")))
                .put("supplierId", p.optString("supplierId")).put("supplierName", shop.suppliers[p.optString("supplierId")]?.optString("name") ?: p.optJSONObject("supplierDraft")?.optString("name") ?: p.optString("supplierName"))
                .put("lines", JSONArray(lines)).put("total", text(lines.fold(BigDecimal.ZERO) { sum, l -> sum + BigDecimal(l.getString("total")) }))
                .put("canRetase", paid).put("costing", JSONObject().put("sources", JSONArray()))
            // The purchase's row in the replica's ledger, as the app's own purchase writes it.
            shop.ops.run {
                add("ledger_entries", "entry_type" to "PURCHASE", "amount_cents" to totalCents, "reference_id" to id,
                    "description" to "${p.optString("documentType", "FACTURA")} ${shop.purchases.getValue(id).optString("documentNumber")} · ${shop.purchases.getValue(id).optString("supplierName")}")
                revision++
            }
            prices.forEach { Inventory.setPrice(shop.ops, it) }
            id
        }
        "cost.apply" -> {
            if (!paid) refuse(403, "ENTITLEMENT_REQUIRED", "El costo de adquisición requiere un plan Impulsa.")
            if (p.optLong("expectedSequence", -1) != shop.sequence) refuse(409, "STALE_PREVIEW", "El inventario cambió desde la vista previa. Calcula de nuevo.")
            val (purchase, amount, lines) = costLines(shop, p)
            lines.forEach { l ->
                val item = l.getString("itemId"); val stock = shop.balances[item]?.values?.fold(BigDecimal.ZERO, BigDecimal::add) ?: BigDecimal.ZERO
                if (stock.signum() > 0) shop.costs[item] = (shop.costs[item] ?: BigDecimal.ZERO) + BigDecimal(l.getString("allocated")).divide(stock, 6, RoundingMode.HALF_UP)
                // A catalog item's stock value in the replica takes its share; its cost follows the new average.
                if (shared(shop, shop.ws, item)) shop.ops.run {
                    val row = item(item)
                    val value = row.getLong("stock_value_cents") + BigDecimal(l.getString("allocated")).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact()
                    row.put("stock_value_cents", value)
                    if (row.getLong("stock_micro") > 0) row.put("purchase_cost_cents", value * 1000 / row.getLong("stock_micro"))
                    revision++
                }
            }
            val doc = costSource(p, amount, lines).put("id", "cost-${shop.costDocuments.size + 1}").put("purchaseId", purchase.getString("id"))
            shop.costDocuments += doc; purchase.put("costing", costing(purchase, rows(purchase.getJSONObject("costing").optJSONArray("sources")) + doc)); shop.sequence += 1; doc.getString("id")
        }
        "window.confirm" -> {
            if (p.optString("fingerprint") != windowFingerprint(shop, p) || p.optInt("expectedVersion", -1) != shop.windowVersion)
                refuse(409, "STALE_PREVIEW", "Los conteos cambiaron desde la vista previa. Calcula de nuevo.")
            if (!p.optBoolean("physicalConfirmed")) refuse(422, "CONFIRMATION_REQUIRED", "Confirma el conteo físico.")
            shop.windowVersion += 1
            "win-${shop.windows.size + 1}".also { shop.windows += windowFigures(shop, p).put("coverage", JSONObject().put("status", "RECONCILED_AGGREGATE")).put("id", it).put("openingCountId", p.optString("openingCountId")).put("closingCountId", p.optString("closingCountId")).put("reason", p.optString("reason")).put("status", "CONFIRMED") }
        }
        "production.create" -> {
            val output = product(shop, p.getString("productItemId")); warehouse(shop, p.getString("warehouseId"))
            val id = "ap-${shop.approvals.size + 1}"
            fun named(c: JSONObject) = JSONObject(c.toString()).put("name", shop.products[c.optString("itemId")]?.optString("name").orEmpty())
            shop.approvals[id] = JSONObject().put("id", id).put("number", "PRD-${shop.approvals.size + 1}").put("status", "PENDING_APPROVAL").put("version", 1).put("stateVersion", 0)
                .put("payload", JSONObject(p.toString())).put("notes", p.optString("reason")).put("canApprove", true).put("canOperate", true)
                .put("inputs", JSONArray(rows(p.optJSONArray("components")).map(::named)))
                .put("outputs", JSONArray().put(JSONObject().put("itemId", output.getString("itemId")).put("name", output.optString("name")).put("quantity", p.optString("goodQuantity")))); id
        }
        "production.approve", "production.cancel", "production.consume", "production.complete" -> {
            val row = shop.approvals[p.optString("id")] ?: refuse(422, "PRODUCTION_NOT_FOUND", "La producción no existe.")
            if (p.optInt("expectedVersion", -1) != row.optInt("version")) refuse(409, "VERSION_CONFLICT", "La producción cambió. Actualiza y vuelve a intentar.")
            val action = kind.removePrefix("production.")
            val allowed = when (action) { "approve", "cancel" -> row.optString("status") == "PENDING_APPROVAL"; else -> row.optString("status") == "APPROVED" }
            if (!allowed) refuse(409, "INVALID_STATE", "La producción no admite esa acción en su estado actual.")
            when (action) {
                "approve" -> row.put("status", "APPROVED")
                "cancel" -> row.put("status", "CANCELLED")
                "consume" -> row.put("state", "CONSUMED")
                else -> { record(shop, row.getJSONObject("payload"), operation); row.put("status", "COMPLETED") }
            }
            row.put("version", row.optInt("version") + 1).put("stateVersion", row.optInt("stateVersion") + 1).getString("id")
        }
        else -> refuse(400, "UNKNOWN_KIND", "Operación de inventario no reconocida: $kind.")
    }

    private fun item(shop: Shop, id: String, paid: Boolean): JSONObject {
        val view = productView(shop, product(shop, id))
        val moves = shop.movements.filter { it.optString("item_id") == id }
        val last = shop.purchases.values.lastOrNull { p -> rows(p.optJSONArray("lines")).any { it.optString("itemId") == id } }
        return JSONObject().put("item", view).put("totals", JSONObject().put("quantity", view.getString("quantity")).put("movements", moves.size)
            .put("value", text(BigDecimal(view.getString("quantity")) * (shop.costs[id] ?: BigDecimal.ZERO))))
            .put("recent_movements", JSONArray(moves.takeLast(15).reversed())).put("lastPurchase", last ?: JSONObject.NULL).put("premium", paid)
    }

    private fun movement(shop: Shop, id: String): JSONObject {
        val row = shop.movements.firstOrNull { it.getString("id") == id } ?: refuse(422, "MOVEMENT_NOT_FOUND", "El movimiento no existe.")
        return JSONObject().put("document", row).put("warehouse", shop.warehouses[row.getString("warehouse_id")])
    }

    private fun ledgerRows(shop: Shop, q: (String) -> String?) = shop.movements.filter { m ->
        (q("item_id").isNullOrBlank() || m.optString("item_id") == q("item_id")) &&
            (q("status").isNullOrBlank() || m.optString("movement_type") == q("status")) &&
            (q("from").isNullOrBlank() || m.getString("effective_at").take(10) >= q("from")!!) &&
            (q("to").isNullOrBlank() || m.getString("effective_at").take(10) <= q("to")!!)
    }

    private fun shared(shop: Shop, workspace: Workspace, id: String?) =
        !id.isNullOrBlank() && !shop.products.containsKey(id) && operations(workspace).find("items", id) != null
    // Pages count from 1, as the kardex sheet asks for them.
    private fun ledger(shop: Shop, q: (String) -> String?, shared: List<JSONObject>? = null): JSONObject {
        val rows = shared ?: ledgerRows(shop, q); val page = (q("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return JSONObject().put("rows", JSONArray(rows.drop((page - 1) * 20).take(20))).put("pages", maxOf(1, (rows.size + 19) / 20)).put("page", page)
    }

    // The kardex file's date (a shared row's epoch milliseconds, a food row's instant) as El Salvador reads it.
    private val day = java.time.format.DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm").withZone(VenderRoutes.zone)

    private fun export(shop: Shop, q: (String) -> String?, shared: List<JSONObject>? = null): JSONObject {
        val format = q("format") ?: "xlsx"
        if (format !in setOf("xlsx", "pdf")) refuse(422, "FORMAT_UNSUPPORTED", "Formato no disponible.")
        val csv = (listOf("fecha,tipo,cantidad,saldo,costo") + (shared ?: ledgerRows(shop, q)).map {
            listOf("effective_at", "movement_type", "quantity", "after_quantity", "unit_cost").joinToString(",") { k -> if (k == "effective_at") day.format(it.get(k).let { at -> if (at is Number) Instant.ofEpochMilli(at.toLong()) else Instant.parse(at.toString()) }) else it.optString(k) }
        }).joinToString("\n")
        // The kardex rows in the format asked for, as /v1/finance/export answers: a workbook or text-line PDF pages.
        val lines = csv.lines().map { it.split(",") }
        val bytes = if (format == "pdf") linesPdf(listOf("Kardex") + lines.map { it.joinToString("  |  ") }, 9f, 14f, 40f, 750f, 48)
            else java.io.ByteArrayOutputStream().also { out ->
                val book = org.dhatim.fastexcel.Workbook(out, "BusinessStarter", "1.0")
                val sheet = book.newWorksheet("Kardex")
                lines.forEachIndexed { r, row -> row.forEachIndexed { c, v -> sheet.value(r, c, v) } }
                book.finish()
            }.toByteArray()
        val mime = if (format == "pdf") "application/pdf" else "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        return JSONObject().put("fileName", "kardex.$format").put("mimeType", mime).put("requestedFormat", format)
            .put("content", java.util.Base64.getEncoder().encodeToString(bytes)).put("rows", (shared ?: ledgerRows(shop, q)).size)
            // The same file under the names the client's share reads (as /v1/finance/export answers).
            .put("filename", "kardex.$format").put("mime", mime).put("content_base64", java.util.Base64.getEncoder().encodeToString(bytes))
    }
}

/** A test's own call: the web assigns a count of [itemId] to [workspaceId]'s staff. */
fun StandIn.assignCount(workspaceId: String, itemId: String) = synchronized(Cloud) { FoodRoutes.assignCount(Cloud.workspaces.getValue(workspaceId), itemId) }
