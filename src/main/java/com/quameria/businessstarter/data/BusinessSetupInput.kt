/*
 * Holds the answers collected to create a business through createBusiness.
 */
package com.quameria.businessstarter.data

import com.quameria.businessstarter.shared.BusinessProfileAnswers
import com.quameria.businessstarter.shared.BusinessSector
import com.quameria.businessstarter.shared.FiscalProfile
import com.quameria.businessstarter.shared.FormalStatus

data class BusinessSetupInput(
    val name: String,
    val formalStatus: FormalStatus,
    val sector: BusinessSector,
    val answers: BusinessProfileAnswers,
    val fiscalProfile: FiscalProfile?,
    val foodSector: String? = null,
    val foodOperationModes: List<String> = listOf("QUICK_SALE"),
)
