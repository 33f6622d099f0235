/*
 * Binds purchase credit form fields to Compose states owned by the caller and turns them into
 * PurchaseCreditTerms. The form counts as unchanged while the date equals initialDate, the text
 * fields are empty, the invoice is not special and saveUsual is on. build throws when an existing
 * supplier is required but missing.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.quameria.businessstarter.data.CreditDate
import com.quameria.businessstarter.data.CreditTermSource
import com.quameria.businessstarter.data.PurchaseCreditTerms
import com.quameria.businessstarter.data.SupplierRecord

class PurchaseCreditFormState(
    date: MutableState<String>,
    custom: MutableState<String>,
    special: MutableState<Boolean>,
    save: MutableState<Boolean>,
    note: MutableState<String>,
    private val initialDate: String
) {
    var documentDate by date
    var days by custom
    var specialInvoice by special
    var agreement by note
    var saveUsual by save
    val dirty: Boolean get() = documentDate != initialDate ||
        days.isNotEmpty() || specialInvoice || agreement.isNotEmpty() || !saveUsual
    fun build(supplier: SupplierRecord?, newSupplier: Boolean): PurchaseCreditTerms {
        if (!newSupplier && supplier == null) throw IllegalArgumentException("Selecciona un proveedor válido.")
        val usual = supplier?.defaultCreditDays
        // The supplier's usual days win unless the invoice is special; without usual days, a new
        // supplier or saveUsual gives DEFINE, otherwise SPECIAL.
        val source = when {
            usual != null && !specialInvoice -> CreditTermSource.SUPPLIER
            usual != null -> CreditTermSource.SPECIAL
            newSupplier || saveUsual -> CreditTermSource.DEFINE
            else -> CreditTermSource.SPECIAL
        }
        // Every source except SUPPLIER parses the typed days with CreditDate.days.
        val effectiveDays = when (source) {
            CreditTermSource.SUPPLIER -> requireNotNull(usual)
            else -> CreditDate.days(days)
        }
        // Only DEFINE stores the entered days as the supplier default, and only SPECIAL keeps the
        // trimmed agreement.
        return PurchaseCreditTerms(
            documentDate = CreditDate.fromDisplay(documentDate),
            days = effectiveDays,
            source = source,
            supplierDefaultDays = if (source == CreditTermSource.DEFINE) effectiveDays else usual,
            agreement = if (source == CreditTermSource.SPECIAL) agreement.trim() else ""
        )
    }
}
