/*
 * Carries an article's editable fields. Each instance gets a fresh random UUID requestId unless
 * one is given, and expectedRevision defaults to null.
 */
package com.quameria.businessstarter.inventory

import com.quameria.businessstarter.shared.ItemType
import java.util.UUID

data class CatalogDraft(
    val name: String,
    val type: ItemType,
    val unit: String,
    val salePriceCents: Long,
    val details: CommercialDetails,
    val expectedRevision: Long? = null,
    val requestId: String = UUID.randomUUID().toString()
)
