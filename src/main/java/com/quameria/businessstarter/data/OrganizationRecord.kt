/*
 * Immutable record of one organization with its formal status, sector, summary and creation time;
 * country and currency default to "SV" and "USD", and the fiscal profile is optional.
 */
package com.quameria.businessstarter.data

import com.quameria.businessstarter.shared.BusinessSector
import com.quameria.businessstarter.shared.FiscalProfile
import com.quameria.businessstarter.shared.FormalStatus

data class OrganizationRecord(
    val id: String,
    val name: String,
    val formalStatus: FormalStatus,
    val sector: BusinessSector,
    val profileSummary: String,
    val countryCode: String = "SV",
    val currencyCode: String = "USD",
    val fiscalProfile: FiscalProfile? = null,
    val createdAt: Long
)
