/*
 * Holds credit note text plus optional credit terms and issue, both null by default.
 */
package com.quameria.businessstarter.data

data class DecodedCreditNote(
    val text: String,
    val terms: PurchaseCreditTerms? = null,
    val issue: String? = null
)
