/*
 * Turns a per-item content type function into one that takes an index into items.
 */
package com.quameria.businessstarter.ui

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
