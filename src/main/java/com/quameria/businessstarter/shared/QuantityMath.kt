package com.quameria.businessstarter.shared

object QuantityMath {
    /**
     * Quantities are held in thousandths of a unit, so 1_000 micro is one whole unit.
     */
    const val MICRO_PER_UNIT = 1_000L

    /** Rounded monetary amount for one line, computed from micro units. */
    fun lineAmount(unitAmountCents: Long, quantityMicro: Long): Long =
        (unitAmountCents * quantityMicro + (MICRO_PER_UNIT / 2)) / MICRO_PER_UNIT

    /**
     * Component quantity consumed for [outputQtyMicro] micro units of output, rounded to the
     * nearest micro unit.
     */
    fun componentConsumption(componentQtyMicroPerUnit: Long, outputQtyMicro: Long): Long =
        (componentQtyMicroPerUnit * outputQtyMicro + (MICRO_PER_UNIT / 2)) / MICRO_PER_UNIT
}
