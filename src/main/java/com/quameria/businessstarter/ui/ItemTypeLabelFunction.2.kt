/*
 * Exposes itemTypeLabel as a singleton function value of type (ItemType) -> String.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.shared.ItemType

internal object ItemTypeLabelFunction : (ItemType) -> String {
    override fun invoke(type: ItemType) = itemTypeLabel(type)
}
