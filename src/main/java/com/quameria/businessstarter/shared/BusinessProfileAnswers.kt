/*
 * Yes/no questionnaire answers; by default a business only resells products and tracks stock.
 */
package com.quameria.businessstarter.shared

data class BusinessProfileAnswers(
    val preparesProducts: Boolean = false,
    val resellsProducts: Boolean = true,
    val givesCredit: Boolean = false,
    val buysOnCredit: Boolean = false,
    val hasEmployees: Boolean = false,
    val takesOrders: Boolean = false,
    val tracksStock: Boolean = true,
)
