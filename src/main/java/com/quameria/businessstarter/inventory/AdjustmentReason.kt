/*
 * Lists inventory adjustment reasons, each pairing a stored code with a Spanish label; OTHER is
 * stored as CORRECTION.
 */
package com.quameria.businessstarter.inventory

enum class AdjustmentReason(
    val code: String,
    val label: String
) {
    DIFFERENCE("COUNT_DIFFERENCE", "Diferencia física"),
    DAMAGE("DAMAGE", "Daño / merma"),
    RETURN("RETURN", "Devolución interna"),
    INTERNAL("INTERNAL_USE", "Consumo interno"),
    OTHER("CORRECTION", "Otro")
}
