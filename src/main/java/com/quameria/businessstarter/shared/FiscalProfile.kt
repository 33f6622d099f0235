/*
 * Legal, tax-registration, address and contact details for a formal business, all kept as strings.
 */
package com.quameria.businessstarter.shared

data class FiscalProfile(
    val legalName: String,
    val nit: String,
    val nrc: String,
    val economicActivityCode: String,
    val economicActivityName: String,
    val fiscalAddress: String,
    val department: String,
    val municipality: String,
    val email: String,
    val phone: String,
)
