package com.quameria.businessstarter.inventory

import com.quameria.businessstarter.data.ItemRecord

/** The code shown for an item: its mobile code, else a valid GTIN, else the structured SKU, the SKU or the old alias. */
fun displayCode(d: CommercialDetails): String = d.mobileCode.ifBlank {
    Gtin.normalize(d.barcode).takeIf { Gtin.isValid(it) } ?: d.structuredSku.ifBlank { d.sku.ifBlank { d.legacySkuAlias } }
}

@JvmName("displayCodeOf")
fun CommercialDetails.displayCode(): String = displayCode(this)

/** A minimum of 0 turns the alert off. */
fun lowStock(d: CommercialDetails, availableMicro: Long): Boolean = d.minimumMicro > 0 && availableMicro <= d.minimumMicro

@JvmName("flowLabelOf")
fun ItemRecord.flowLabel(): String = flowLabel(this)
