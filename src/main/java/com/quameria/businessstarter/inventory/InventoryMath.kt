/*
 * Does inventory arithmetic on fixed-point longs through BigInteger, so intermediate products
 * cannot overflow; quantities are in thousandths. Valuation rounds half up through ratio,
 * consumption rounds up, and allocate splits a total exactly across weights.
 */
package com.quameria.businessstarter.inventory

import java.math.BigInteger

object InventoryMath {
    private val thousand = BigInteger.valueOf(1_000)

    /**
     * Adding half the denominator rounds half up: 5×1/2 gives 3. A result beyond the Long range
     * throws.
     */
    fun ratio(value: Long, numerator: Long, denominator: Long): Long {
        require(value >= 0 && numerator >= 0 && denominator > 0) { "Importe o cantidad inválida." }
        return BigInteger.valueOf(value)
            .multiply(BigInteger.valueOf(numerator))
            .add(BigInteger.valueOf(denominator / 2))
            .divide(BigInteger.valueOf(denominator))
            .longValueExact()
    }

    fun amount(cents: Long, quantity: Long): Long = ratio(cents, quantity, 1_000)

    fun unitCost(value: Long, stock: Long): Long = if (stock > 0) ratio(value, 1_000, stock) else 0

    /**
     * Issuing the whole stock returns the full value, so no rounding residue is left behind.
     */
    fun issueValue(value: Long, stock: Long, quantity: Long): Long {
        require(quantity > 0 && quantity <= stock) { "La salida supera la existencia." }
        return if (quantity == stock) value else ratio(value, quantity, stock).coerceAtMost(value)
    }

    /**
     * Rounds up to whole units: 333 × 3 = 999 thousandths gives 1.
     */
    fun consumption(perUnit: Long, units: Long): Long {
        require(perUnit > 0 && units > 0)
        return BigInteger.valueOf(perUnit)
            .multiply(BigInteger.valueOf(units))
            .add(thousand - BigInteger.ONE)
            .divide(thousand)
            .longValueExact()
    }

    /**
     * Total 10 over weights 1,1,1 floors to 3,3,3, and the leftover 1 goes to index 0. All-zero
     * weights split evenly.
     */
    fun allocate(total: Long, weights: List<Long>): List<Long> {
        require(total >= 0 && weights.isNotEmpty() && weights.all { it >= 0 })
        val usable = if (weights.all { it == 0L }) weights.map { 1L } else weights
        val sum = usable.fold(BigInteger.ZERO) { acc, value -> acc + BigInteger.valueOf(value) }
        val parts = usable.map { BigInteger.valueOf(it).multiply(BigInteger.valueOf(total)).divideAndRemainder(sum) }
        val result = parts.map { it[0].longValueExact() }.toMutableList()
        val remainder = total - result.sum()
        // Largest remainders get the leftover units, ties by position
        parts.indices
            .sortedWith(compareByDescending<Int> { parts[it][1] }.thenBy { it })
            .take(remainder.toInt())
            .forEach { result[it] += 1 }
        return result
    }
}
