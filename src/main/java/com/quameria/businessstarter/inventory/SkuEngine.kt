/*
 * Builds catalog identifiers: variantKey concatenates length-prefixed folded draft fields into a
 * comparison string, and create composes prefix, family and brand tokens plus the hex identity.
 */
package com.quameria.businessstarter.inventory

import com.quameria.businessstarter.shared.ItemType
import java.util.UUID

object SkuEngine {
    /** Encapsulates variable-length canonical values without changing fixed prefix meaning. */
    private fun variantKeyPart(value: String): String {
        val canonical = fold(value).replace(Regex("\\s+"), " ")
        // The length prefix keeps joins unambiguous: canonical values ab and c yield 2:ab1:c,
        // whereas a and bc yield 1:a2:bc.
        return "${canonical.length}:$canonical"
    }

    fun variantKey(draft: CatalogDraft): String {
        val d = draft.details
        return buildString {
            listOf(draft.name, draft.type.name, draft.unit, d.family, d.category, d.subcategory, d.brand, d.color, d.isBundle.toString()).forEach { append(variantKeyPart(it)) }
            // Sorting by folded key removes dependence on map iteration order.
            d.attributes.entries.sortedBy { fold(it.key) }.forEach { append(variantKeyPart(it.key)); append(variantKeyPart(it.value)) }
        }
    }
    private fun token(value: String, fallback: String): String = fold(value).uppercase()
        .replace(Regex("[^A-Z0-9]"), "").take(5).ifBlank { fallback }
    fun create(draft: CatalogDraft, identity: String = UUID.randomUUID().toString()): String {
        val prefix = when { draft.details.isBundle -> "BAN"; draft.type == ItemType.INPUT -> "MP"; else -> "ART" }
        val id = identity.replace("-", "").uppercase()
        // Accepts only 32 hex digits after dashes are removed and letters uppercased; anything
        // else throws IllegalArgumentException.
        require(id.matches(Regex("[0-9A-F]{32}")))
        return "$prefix-${token(draft.details.family, "GEN")}-${token(draft.details.brand, "SN")}-$id"
    }
}
