/*
 * Records a sale in a single database transaction. It validates the input lines and prices each
 * one from the item's sale price and current unit cost. It then inserts the sale header, its lines
 * and the stock each line needs, and checks that summed per-item need against stock minus
 * reservations. Orders stay PENDING with audit and outbox entries, while other sales are inserted
 * as DRAFT and passed to finalizeSale in the same transaction. Any failed require, check or insert
 * skips setTransactionSuccessful, so endTransaction rolls the whole sale back.
 */
package com.quameria.businessstarter.data

import android.content.ContentValues
import com.quameria.businessstarter.inventory.InventoryMath
import com.quameria.businessstarter.shared.ItemType
import com.quameria.businessstarter.shared.PaymentMethod

internal suspend fun createSale(
    input: SaleInput,
    repository: SqliteBusinessRepository,
): String {
    // Allows 1 to 100 lines, checked before the transaction opens so bad input never touches the
    // database.
    require(input.lines.isNotEmpty() && input.lines.size <= 100) { "Agrega de 1 a 100 productos o servicios." }
    val db = repository.helper.writableDatabase
    // Nothing is committed until setTransactionSuccessful; an exception from any step below leaves
    // it unset and the finally block rolls back.
    db.beginTransaction()
    try {
        val organization = repository.requireOrganization(db)
        // Credit sales need a non-blank customer id; other payment methods may leave it null.
        require(input.paymentMethod != PaymentMethod.CREDIT || !input.customerId.isNullOrBlank()) {
            "Para vender al crédito debes seleccionar un cliente."
        }
        // A null customer id skips the lookup; a given id must resolve to a customer of this
        // organization.
        input.customerId?.let { repository.requireCustomer(db, organization.id, it) }
        val saleId = repository.id()
        // Every line is validated and its unit cost captured before anything is inserted.
        val lines = input.lines.map { line ->
            require(line.quantityMicro in 1L..1_000_000_000_000L) { "La cantidad debe ser mayor que cero." }
            val item = repository.requireItem(db, organization.id, line.itemId)
            // Bundle quantities must be whole multiples of 1000 micro units, so 3000 passes and
            // 2500 fails.
            require(!item.details.isBundle || line.quantityMicro % 1000L == 0L) {
                "Los bandeos se venden en paquetes enteros."
            }
            SqliteBusinessRepository.PreparedSaleLine(
                input = line,
                item = item,
                unitCostCents = repository.currentUnitCost(db, organization.id, item),
            )
        }
        // Math.addExact throws ArithmeticException on Long overflow instead of wrapping, which
        // aborts the sale.
        val total = lines.fold(0L) { sum, line -> Math.addExact(sum, InventoryMath.amount(line.item.salePriceCents, line.input.quantityMicro)) }
        val cost = lines.fold(0L) { sum, line -> Math.addExact(sum, InventoryMath.amount(line.unitCostCents, line.input.quantityMicro)) }
        db.insertOrThrow(
            "sales",
            null,
            ContentValues().apply {
                put("id", saleId); put("organization_id", organization.id)
                put("customer_id", input.customerId); put("total_cents", total)
                put("cost_cents", cost); put("payment_method", input.paymentMethod.name)
                put("channel", input.channel.name)
                // Every sale starts with finalized set to 0; only non-order sales go through
                // finalizeSale further down.
                put("status", if (input.asOrder) "PENDING" else "DRAFT")
                put("finalized", 0); put("created_at", repository.now())
            }
        )
        lines.forEach { line ->
            val lineId = repository.id()
            db.insertOrThrow(
                "sale_lines",
                null,
                ContentValues().apply {
                    put("id", lineId); put("organization_id", organization.id)
                    put("sale_id", saleId); put("item_id", line.item.id)
                    put("item_name", line.item.name); put("quantity_micro", line.input.quantityMicro)
                    put("unit_price_cents", line.item.salePriceCents); put("unit_cost_cents", line.unitCostCents)
                }
            )
            // Items without their own stock consume their recipe components instead.
            val requirements = if (line.item.trackStock) {
                // A stock-tracked item requires its own line quantity.
                listOf(line.item.id to line.input.quantityMicro)
            } else {
                val recipe = repository.recipeFor(db, organization.id, line.item.id)
                // A PREPARED item with an empty recipe fails, but other untracked items with no
                // recipe simply add no requirements.
                check(line.item.type != ItemType.PREPARED || recipe.isNotEmpty()) { "${line.item.name} necesita receta." }
                // Each component's per-unit quantity is scaled by the line quantity through
                // InventoryMath.consumption.
                recipe.map { it.componentItemId to InventoryMath.consumption(it.quantityMicroPerUnit, line.input.quantityMicro) }
            }
            requirements.forEach { (itemId, quantity) ->
                db.insertOrThrow(
                    "sale_stock_requirements",
                    null,
                    ContentValues().apply {
                        put("id", repository.id()); put("organization_id", organization.id)
                        put("sale_id", saleId); put("sale_line_id", lineId)
                        put("item_id", itemId); put("quantity_micro", quantity)
                    }
                )
            }
        }
        // Summing per item checks shared stock once. For example, two lines that each need 2 units
        // of the same component are checked against 4.
        db.rawQuery(
            "SELECT item_id,SUM(quantity_micro) FROM sale_stock_requirements WHERE organization_id=? AND sale_id=? GROUP BY item_id",
            arrayOf(organization.id, saleId),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val item = repository.requireItem(db, organization.id, repository.s(cursor, 0))
                // Available stock is the item's stock minus what repository.reserved reports for
                // this item, given this sale's id.
                val available = item.stockMicro - repository.reserved(db, organization.id, item.id, saleId)
                check(available >= repository.l(cursor, 1)) { "${item.name}: existencia disponible insuficiente (considerando reservas)." }
            }
        }
        // Orders only get an audit entry and an outbox upsert here; any other sale is finalized
        // with its payment method.
        if (input.asOrder) {
            repository.audit(db, organization.id, "ORDER_CREATED", saleId, "Pedido por ${repository.money(total)}")
            repository.outbox(db, organization.id, "sale_order", saleId, "UPSERT")
        } else repository.finalizeSale(db, organization.id, saleId, input.paymentMethod)
        db.setTransactionSuccessful()
        // The generated sale id is returned only after the transaction has been marked successful.
        return saleId
    } finally { db.endTransaction() }
}
