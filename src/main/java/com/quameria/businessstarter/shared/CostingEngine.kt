/*
 * Unit costs in cents from micro-unit quantities: weighted average after a receipt, and summed
 * recipe components.
 */
package com.quameria.businessstarter.shared

object CostingEngine {
    fun weightedAverageCostCents(
        currentStockMicro: Long,
        currentUnitCostCents: Long,
        incomingQtyMicro: Long,
        incomingUnitCostCents: Long,
    ): Long {
        if (incomingQtyMicro <= 0) return currentUnitCostCents
        // Negative stock counts as zero, so it cannot skew the average.
        val usableCurrentStock = currentStockMicro.coerceAtLeast(0)
        val totalQty = usableCurrentStock + incomingQtyMicro
        if (totalQty <= 0) return incomingUnitCostCents
        val currentValue = currentUnitCostCents * usableCurrentStock
        val incomingValue = incomingUnitCostCents * incomingQtyMicro
        // Adding half of totalQty rounds to nearest: 2,000,000 at 100 plus 1,000,000 at 130 gives
        // 331,500,000 / 3,000,000 = 110.
        return (currentValue + incomingValue + totalQty / 2) / totalQty
    }

    fun recipeUnitCostCents(
        components: List<Pair<Long, Long>>,
    ): Long {
        return components.sumOf { (costCents, qtyMicro) ->
            QuantityMath.lineAmount(costCents, qtyMicro)
        }
    }
}
