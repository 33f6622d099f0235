/*
 * Holds a purchase's credit period and derives the due date by passing the document date and days
 * to CreditDate.addDays. The init block rejects four cases: a due date that disagrees with that
 * sum, a supplier default outside 1..3650, a supplier default that differs from days unless the
 * source is SPECIAL, and an agreement longer than 500 characters.
 */
package com.quameria.businessstarter.data

data class PurchaseCreditTerms(
    val documentDate: String,
    val days: Int,
    val source: CreditTermSource,
    val supplierDefaultDays: Int? = if (source == CreditTermSource.DEFINE) days else null,
    val agreement: String = "",
    val dueDate: String = CreditDate.addDays(documentDate, days)
) {
    init {
        require(dueDate == CreditDate.addDays(documentDate, days)) {
            "El vencimiento no corresponde a la fecha y al plazo acordados."
        }
        if (supplierDefaultDays != null) {
            require(supplierDefaultDays in 1..3_650) { "Condición habitual inválida." }
        }
        // For DEFINE with 30 days, supplierDefaultDays defaults to 30 and passes. Any other
        // non-SPECIAL source defaults it to null, so callers must pass it explicitly as equal to
        // days or construction fails.
        if (source != CreditTermSource.SPECIAL) {
            require(supplierDefaultDays == days) {
                "La condición habitual y el plazo de esta factura no coinciden."
            }
        }
        require(agreement.length <= 500) {
            "La observación del acuerdo admite hasta 500 caracteres."
        }
    }

    val definesSupplierDefault: Boolean
        get() = source == CreditTermSource.DEFINE

    val label: String
        get() = if (source == CreditTermSource.SPECIAL) {
            "Plazo especial: $days días"
        } else {
            "Crédito: $days días"
        }
}
