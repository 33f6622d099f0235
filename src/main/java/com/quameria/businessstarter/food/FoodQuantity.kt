/*
 * Parses user-entered quantities into plain decimal strings and formats stored ones back for
 * display.
 */
package com.quameria.businessstarter.food

import java.math.BigDecimal

object FoodQuantity {
    /**
     * Accepts a comma or a dot, no sign, at most six decimals, a value above zero (or zero when
     * allowZero) and up to one billion; for example " 1,500 " becomes "1.5".
     */
    fun decimal(text:String, allowZero:Boolean=false):String {
        val clean=text.trim().replace(',','.')
        if(!Regex("[0-9]+(?:\\.[0-9]{1,6})?").matches(clean)) throw IllegalArgumentException("Escribe una cantidad válida de hasta 6 decimales.")
        val value=BigDecimal(clean)
        if(if(allowZero) value < BigDecimal.ZERO else value <= BigDecimal.ZERO) throw IllegalArgumentException(if(allowZero)"La cantidad no puede ser negativa." else "La cantidad debe ser mayor que cero.")
        if(value > BigDecimal("1000000000")) throw IllegalArgumentException("La cantidad es demasiado grande.")
        return value.stripTrailingZeros().toPlainString()
    }
    /**
     * Null or unparseable text shows as "Sin confirmar" instead of throwing.
     */
    fun display(value:String?) = value?.let { runCatching { BigDecimal(it).stripTrailingZeros().toPlainString() }.getOrDefault("Sin confirmar") } ?: "Sin confirmar"
}
