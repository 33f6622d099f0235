/*
 * Exposes itemTypeLabel as one shared (ItemType) -> String object.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.shared.ItemType

internal object ItemTypeLabelFunction : (ItemType) -> String {
    override fun invoke(type: ItemType): String = itemTypeLabel(type)
}
