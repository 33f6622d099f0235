/*
 * Turns a per-record content-type function into an index-keyed lookup over a record list.
 */
package com.quameria.businessstarter.ui

import com.quameria.businessstarter.data.ItemRecord

class InventoryItemContentType(
    private val contentType: (ItemRecord) -> Any?,
    private val items: List<ItemRecord>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
