/*
 * Renders one inventory row of a lazy list by index. It looks up the record, builds a click action
 * bound to that record and to the selection, page, ledger-page and scan-error states, then shows
 * the record as a card wired to that action. Every row drawn by one instance reads and writes the
 * same state holders.
 */
package com.quameria.businessstarter.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.quameria.businessstarter.data.ItemRecord

class InventoryItemsContent(
    private val items: List<ItemRecord>,
    private val selectedIdState: MutableState<Any?>,
    private val pageState: MutableState<Any?>,
    private val ledgerPageState: MutableState<Any?>,
    private val onSubmit: (Any?, Any?) -> Unit,
    private val scanErrorState: MutableState<Any?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val item = items[index]
        // The click handler is kept across recompositions until one of its captured values changes
        val onClick = remember(selectedIdState, pageState, ledgerPageState, onSubmit, scanErrorState, item) {
            InventoryItemClickAction(
                item = item,
                onSubmit = onSubmit,
                selectedIdState = selectedIdState,
                pageState = pageState,
                ledgerPageState = ledgerPageState,
                scanErrorState = scanErrorState
            )
        }
        InventoryItemCard(
            item = item,
            onClick = onClick
        )
    }
}
