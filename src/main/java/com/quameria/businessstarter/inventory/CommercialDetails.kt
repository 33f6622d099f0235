/*
 * Holds an item's commercial, classification, variant and sync fields as one immutable value with
 * a default for every field. Callers can build it with named arguments and change it through the
 * generated copy.
 */
package com.quameria.businessstarter.inventory

/**
 * A no-argument instance has empty text, maps and lists, a zero minimum, serverVersion -1,
 * syncState SYNCED, modelId and tracking NONE, and costMethod AVERAGE. Generated equality compares
 * every field, maps and lists included.
 */
data class CommercialDetails(
    val sku: String = "",
    val family: String = "",
    val category: String = "",
    val subcategory: String = "",
    val brand: String = "",
    val color: String = "",
    val description: String = "",
    val barcode: String = "",
    val photoPath: String = "",
    val template: AttributeTemplate = AttributeTemplate.GENERAL,
    val attributes: Map<String, String> = emptyMap(),
    val minimumMicro: Long = 0L,
    val isBundle: Boolean = false,
    val mobileCode: String = "",
    val structuredSku: String = "",
    val legacySkuAlias: String = "",
    val classificationId: String = "",
    val group: String = "",
    val brandId: String = "",
    val modelId: String = "NONE",
    val variantValues: Map<String, String> = emptyMap(),
    val baseItemId: String = "",
    val serverVersion: Long = -1L,
    val syncState: String = "SYNCED",
    val codeProvisional: Boolean = false,
    val minimumConfirmed: Boolean = true,
    val managedFromWeb: Boolean = false,
    val webStockState: String = "",
    val tracking: String = "NONE",
    val searchAliases: List<String> = emptyList(),
    val costMethod: String = "AVERAGE",
    val expiryRequired: Boolean = false
)
