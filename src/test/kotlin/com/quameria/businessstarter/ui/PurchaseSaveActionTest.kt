/*
 * Unit tests for inventoryPurchaseEditorSave that run it on plain Compose state holders and a fake
 * sender. The fake records each InventoryAction in sent and answers success at once. The fields
 * are shared state: a test may change method or days, call save, and then read sent, error and
 * dismissed. Any refusal shows up in error and leaves sent empty.
 */
package com.quameria.businessstarter.ui

import androidx.compose.runtime.mutableStateOf
import com.quameria.businessstarter.data.ItemRecord
import com.quameria.businessstarter.data.SupplierDraft
import com.quameria.businessstarter.inventory.InventoryAction
import com.quameria.businessstarter.shared.ItemType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PurchaseSaveActionTest {
    private val item = ItemRecord("i1", "o1", "Harina", ItemType.INPUT, "kg", 0, 0, 0, true)
    private val sent = mutableListOf<InventoryAction>()
    private val method = mutableStateOf("CASH")
    private val days = mutableStateOf("")
    private val error = mutableStateOf<String?>(null)
    private var dismissed = false

    /**
     * Every form value is fixed except the supplier id. A null id with the name "Molinos" and
     * phone "7777" is expected to become a new-supplier draft. Quantity "2.5" and cost "1.20" make
     * the single line. The fake sender completes with Result.success, so the dismiss callback can
     * run during the call.
     */
    private fun save(supplierId: String?) = inventoryPurchaseEditorSave(
        item, "req-1", PurchaseCreditFormState(mutableStateOf("01/03/2026"), days, mutableStateOf(false), mutableStateOf(true), mutableStateOf(""), "01/03/2026"), null,
        { action, done -> sent += action; done(Result.success("ok")) },
        mutableStateOf("FAC-9"), mutableStateOf(supplierId), mutableStateOf("Molinos"), mutableStateOf(""), mutableStateOf(""), method,
        mutableStateOf("7777"), mutableStateOf(true), mutableStateOf("FACTURA"), mutableStateOf("2.5"), mutableStateOf("1.20"), mutableStateOf(""),
        mutableStateOf(null), mutableStateOf(false), error, { dismissed = true },
    )

    @Test
    fun cashPurchaseFromANewSupplierIsSentAndClosesTheEditor() {
        save(null)
        val input = (sent.single() as InventoryAction.Purchase).input
        assertEquals(SupplierDraft("Molinos", "7777"), input.supplierDraft)
        // The text "2.5" is expected as 2_500 in quantityMicro and "1.20" as 120 cents.
        assertEquals(listOf(2_500L to 120L), input.lines.map { it.quantityMicro to it.unitCostCents })
        assertEquals("req-1", input.requestId)
        // A CASH purchase carries no credit terms.
        assertNull(input.creditTerms)
        assertTrue(dismissed)
    }

    @Test
    fun creditWithoutDaysIsRefusedBeforeSending() {
        method.value = "CREDIT"
        // With CREDIT and an empty days field, the save stops at validation and nothing is sent.
        save(null)
        assertEquals("Indica los días de crédito con un número entero.", error.value)
        assertTrue(sent.isEmpty())
        // The first save sent nothing, so after this retry sent.single() holds only the credited
        // purchase.
        days.value = "30"
        save(null)
        // The expected due date is the form's purchase date plus the 30 days entered.
        assertEquals("2026-03-31", (sent.single() as InventoryAction.Purchase).input.creditTerms?.dueDate)
    }
}
