package com.quameria.businessstarter.ui

/** UI draft for quantities (`micro`) and costs (minor currency units). */
internal data class PurchaseDraftLine(
    val itemId: String,
    val quantityMicro: Long,
    val unitCostCents: Long,
    val lotCode: String = "",
    val expiresOn: String = ""
)
