/*
 * Holds inventory rules shared across catalog code: folding text for accent-insensitive matching,
 * mapping item types to the raw or stock area and to display labels, choosing which types a sector
 * may create, and validating drafts. catalogTypes and area agree, because the raw area offers
 * exactly the two types that area() maps to RAW.
 */
package com.quameria.businessstarter.inventory

import com.quameria.businessstarter.data.AppSnapshot
import com.quameria.businessstarter.data.ItemRecord
import com.quameria.businessstarter.shared.BusinessSector
import com.quameria.businessstarter.shared.ItemType
import java.text.Normalizer

/**
 * Decomposes accents and then drops the marks, so " Ácido " folds to "acido".
 */
fun fold(text: String): String =
    Normalizer.normalize(text.trim(), Normalizer.Form.NFD).replace("\\p{M}+".toRegex(), "").lowercase()

fun ItemRecord.area() = if (type == ItemType.INPUT || type == ItemType.OPERATING_CONSUMABLE) InventoryArea.RAW else InventoryArea.STOCK

/**
 * Bundle is checked first, so a bundled item gets that label whatever its type.
 */
fun flowLabel(item: ItemRecord): String = when {
    item.details.isBundle -> "Bandeo físico"
    item.type == ItemType.PREPARED -> "Preparado al vender"
    item.type == ItemType.PRODUCED -> "Producción por lote"
    item.type == ItemType.INPUT -> "Materia prima"
    item.type == ItemType.OPERATING_CONSUMABLE -> "Insumo operativo"
    item.type == ItemType.SERVICE -> "Servicio"
    else -> "Compra y reventa"
}

fun catalogTypes(snapshot: AppSnapshot, area: InventoryArea): List<ItemType> =
    if (area == InventoryArea.RAW) listOf(ItemType.INPUT, ItemType.OPERATING_CONSUMABLE) else when (snapshot.organization?.sector) {
        BusinessSector.FOOD_AND_BEVERAGE -> listOf(ItemType.MERCHANDISE, ItemType.PREPARED, ItemType.PRODUCED)
        BusinessSector.LIGHT_PRODUCTION -> listOf(ItemType.PRODUCED, ItemType.MERCHANDISE)
        BusinessSector.SERVICES, BusinessSector.WORKSHOP_REPAIR -> listOf(ItemType.SERVICE, ItemType.MERCHANDISE)
        else -> listOf(ItemType.MERCHANDISE)
    }

/**
 * Each require throws IllegalArgumentException carrying the first failing message. Only the name,
 * unit and family must be non-blank; the other text fields are only length-capped.
 */
fun validateCatalog(draft: CatalogDraft) {
    require(draft.name.isNotBlank() && draft.name.length <= 180) { "Escribe un nombre de 1 a 180 caracteres." }
    require(draft.unit.isNotBlank() && draft.unit.length <= 30) { "Define la unidad base." }
    require(draft.salePriceCents in 0..1_000_000_000) { "Precio inválido." }
    require(draft.details.minimumMicro in 0..1_000_000_000_000) { "Mínimo inválido." }
    require(draft.details.family.isNotBlank() && listOf(draft.details.family, draft.details.category, draft.details.subcategory, draft.details.brand, draft.details.color).all { it.length <= 120 }) { "Define la familia del artículo." }
    require(draft.details.attributes.size <= 40 && draft.details.attributes.all { it.key.isNotBlank() && it.key.length <= 80 && it.value.length <= 500 }) { "Revisa los atributos (máximo 40)." }
    require(draft.details.description.length <= 4_000 && draft.details.barcode.length <= 128) { "Descripción o código demasiado largo." }
}
