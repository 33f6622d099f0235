/*
 * Models each inventory operation as one value of a sealed type, so an exhaustive when over
 * InventoryAction must cover every variant; each variant carries only the data its operation
 * needs, such as drafts, ids or inputs from the data package.
 */
package com.quameria.businessstarter.inventory

import com.quameria.businessstarter.data.PurchaseInput
import com.quameria.businessstarter.data.RecipeComponentInput

sealed interface InventoryAction {
    data class Adjust(val input: QuickAdjustment) : InventoryAction
    data class Create(val draft: CatalogDraft) : InventoryAction
    data class Edit(val id: String, val draft: CatalogDraft) : InventoryAction
    data class LookupBarcode(val barcode: String) : InventoryAction
    data class Retry(val id: String) : InventoryAction
    data class Photo(val id: String, val path: String, val requestId: String) : InventoryAction
    data class Deactivate(val id: String, val version: Long, val reason: String, val requestId: String) : InventoryAction
    data class Bundle(val draft: BundleDraft) : InventoryAction
    data class Incoming(val input: IncomingDraft) : InventoryAction
    data class CancelIncoming(val id: String) : InventoryAction
    data class Purchase(val input: PurchaseInput) : InventoryAction
    data class Transform(val input: TransformationInput) : InventoryAction
    /**
     * expectedRevision defaults to null, so a Recipe can be built from just an id and its
     * components.
     */
    data class Recipe(val id: String, val components: List<RecipeComponentInput>, val expectedRevision: Long? = null) : InventoryAction
    /**
     * page defaults to 1 when only an id is given.
     */
    data class LoadItem(val id: String, val page: Int = 1) : InventoryAction
}
