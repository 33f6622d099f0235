/*
 * Converts between decimal text and fixed-point longs, where quantities are held in thousandths
 * and money in hundredths.
 */
package com.quameria.businessstarter.inventory

import java.math.BigDecimal
import java.math.RoundingMode

object InventoryDecimal {
    fun quantity(micro: Long): String = BigDecimal.valueOf(micro, 3).stripTrailingZeros().toPlainString()
    fun money(cents: Long): String = BigDecimal.valueOf(cents, 2).toPlainString()
    /**
     * Input with more than three decimals makes longValueExact throw instead of rounding.
     */
    fun micro(value: String): Long = BigDecimal(value).movePointRight(3).longValueExact()
    fun cents(value: String): Long = BigDecimal(value).movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact()
    /**
     * 42 becomes "000042"; longer values are not cut.
     */
    fun mobileCode(value: Long): String {
        require(value > 0)
        return value.toString().padStart(6, '0')
    }
}
