/*
 * Records a production batch or a bundle assembly. It validates quantities, the kind of item and
 * its recipe, then takes stock from each component and credits the output item with their summed
 * cost plus any extra cost. It writes the operation, one line per component with an allocated sale
 * value, and ledger, audit and outbox rows. A request already marked with the same requestId and
 * input digest is acknowledged without repeating its writes. All steps share one transaction, so
 * any thrown check or arithmetic overflow undoes the whole batch, including the request mark.
 */
package com.quameria.businessstarter.data

import android.content.ContentValues

import com.quameria.businessstarter.inventory.InventoryMath
import com.quameria.businessstarter.inventory.TransformationInput
import com.quameria.businessstarter.shared.BusinessCapability
import com.quameria.businessstarter.shared.ItemType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SqliteBusinessRepository.transform(input: TransformationInput) = withContext(Dispatchers.IO) {
    // Quantities are in micro units and must lie between 1 and 10^12.
    require(input.plannedQuantityMicro in 1..1_000_000_000_000 && input.goodQuantityMicro in 1..1_000_000_000_000) { "Ingresá cantidades positivas." }
    require(input.goodQuantityMicro <= input.plannedQuantityMicro) { "La salida buena no puede superar el lote planificado. Corregí el plan y los consumos." }
    require(input.extraCostCents in 0..1_000_000_000 && input.reference.isNotBlank() && input.reference.length<=180&&input.notes.length<=4000) {
        "Ingresá referencia y costo adicional válido."
    }
    require(input.extraCostCents==0L||input.notes.isNotBlank()){"Explicá qué costo adicional estás incorporando; no dupliqués gastos ya registrados."}
    val database = helper.writableDatabase
    database.beginTransaction()
    try {
        val organization = requireOrganization(database)
        // The digest covers the whole input through toString, and requestSeen and markRequest both
        // receive it with requestId.
        val digest = fingerprint(input.toString())
        // A request that was already processed is acknowledged without repeating it.
        if (requestSeen(database, organization.id, input.requestId, digest)) {
            // Nothing has been written yet, so committing here only closes the transaction
            // cleanly.
            database.setTransactionSuccessful()
            return@withContext
        }
        val item = requireItem(database, organization.id, input.itemId)
        check(item.details.isBundle||(item.type==ItemType.PRODUCED&&BusinessCapability.PRODUCTION in readCapabilities(database,organization.id))) {
            "Este artículo no recibe lotes de producción."
        }
        // Bundles must come in whole units of 1,000 micro with no loss, no extra cost and no
        // overridden consumption.
        require(!item.details.isBundle||(input.goodQuantityMicro==input.plannedQuantityMicro&&input.goodQuantityMicro%1_000L==0L&&input.extraCostCents==0L&&input.actualInputs.isEmpty())){
            "Un bandeo se arma en paquetes enteros con su composición exacta, sin merma ni costos extras."
        }
        val recipe = recipeFor(database, organization.id, item.id)
        check(recipe.isNotEmpty()) { "Definí la receta o composición antes de dar existencia." }
        // Consumption is derived from the planned quantity rather than the good output, so any
        // loss still uses up ingredients.
        val recipeConsumption = recipe.map {
            RecipeComponentInput(
                it.componentItemId,
                InventoryMath.consumption(it.quantityMicroPerUnit, input.plannedQuantityMicro)
            )
        }
        // Here quantityMicroPerUnit holds the total amount consumed for the batch, not a per-unit
        // rate.
        val consumption = input.actualInputs.ifEmpty { recipeConsumption }
        // Both the set comparison and the distinct count are needed: recipe {A, B} with inputs A,
        // A, B passes the first and fails the second.
        require(consumption.map { it.componentItemId }.toSet() == recipeConsumption.map { it.componentItemId }.toSet() &&
            consumption.map { it.componentItemId }.distinct().size == consumption.size) {
            "Los consumos reales deben incluir exactamente los ingredientes de la receta."
        }
        require(consumption.all { it.quantityMicroPerUnit in 1..1_000_000_000_000 }) {
            "Cada consumo real debe ser mayor a cero."
        }
        val operation = id()
        val kind = if (item.details.isBundle) "BUNDLE" else "PRODUCTION"
        val consumed = consumption.map { line ->
            val component = requireItem(database, organization.id, line.componentItemId)
            // decrementStock returns the cost of the stock it removed, which becomes that
            // component's cost.
            val cost = decrementStock(database, organization.id, component, line.quantityMicroPerUnit, "${kind}_CONSUMPTION", operation)
            Triple(component, line.quantityMicroPerUnit, cost)
        }
        // addExact throws on overflow instead of wrapping, which rolls the batch back.
        val total = Math.addExact(consumed.fold(0L) { sum, line -> Math.addExact(sum, line.third) }, input.extraCostCents)
        // Only good output is credited but it carries the full cost, so loss raises the output's
        // unit cost.
        creditStock(database, organization.id, item.id, input.goodQuantityMicro, total, "${kind}_OUTPUT", operation)
        database.insertOrThrow("inventory_operations", null, ContentValues().apply {
            put("id", operation); put("organization_id", organization.id); put("item_id", item.id)
            put("kind", kind); put("quantity_micro", input.goodQuantityMicro)
            put("planned_micro", input.plannedQuantityMicro); put("total_cost_cents", total)
            put("extra_cost_cents", input.extraCostCents); put("reference", input.reference.trim())
            put("notes", input.notes.trim()); put("created_at", now())
        })
        // Spread the output's sale value over the components by their sale value, or by cost when none has one.
        val values = consumed.map { InventoryMath.amount(it.first.salePriceCents, it.second) }
        val sales = InventoryMath.amount(item.salePriceCents, input.goodQuantityMicro)
        // When no component has a sale value, their costs serve as the weights instead.
        val shares = InventoryMath.allocate(sales, if (values.any { it > 0L }) values else consumed.map { it.third })
        consumed.forEachIndexed { index, line ->
            database.insertOrThrow("inventory_operation_lines", null, ContentValues().apply {
                put("id", id()); put("organization_id", organization.id); put("operation_id", operation)
                put("item_id", line.first.id); put("sku_snapshot", line.first.details.sku)
                put("name_snapshot", line.first.name); put("quantity_micro", line.second)
                put("cost_cents", line.third); put("allocated_price_cents", shares[index])
            })
        }
        // A ledger entry is written only when there is an extra cost.
        if (input.extraCostCents>0) ledger(database,organization.id,"PRODUCTION_CAPITALIZED_COST",input.extraCostCents,operation,"Costo adicional incorporado al lote: ${input.notes}")
        audit(database, organization.id, kind, operation, "${input.reference} · salida ${input.goodQuantityMicro}/1000 · costo $total centavos; no es una venta")
        outbox(database, organization.id, "inventory_operation", operation, "CREATE")
        // The request is marked last, inside the transaction, so a rolled-back attempt can be
        // retried with the same requestId.
        markRequest(database, organization.id, input.requestId, digest)
        database.setTransactionSuccessful()
    } finally {
        database.endTransaction()
    }
}
