package com.quameria.businessstarter.sync

import com.quameria.businessstarter.data.BusinessRepository
import com.quameria.businessstarter.data.PurchaseCreditCodec
import com.quameria.businessstarter.data.PurchaseInput
import com.quameria.businessstarter.data.SaleInput
import com.quameria.businessstarter.data.SqliteBusinessRepository
import com.quameria.businessstarter.inventory.BundleDraft
import com.quameria.businessstarter.inventory.IncomingDraft
import com.quameria.businessstarter.inventory.TransformationInput
import com.quameria.businessstarter.shared.OrderStatus
import com.quameria.businessstarter.shared.PaymentMethod
import java.math.BigDecimal
import org.json.JSONArray

// This file shows part 10 of 11 of the class CloudBusinessRepository. This part holds the
// write operations (bundles, transforms, incoming stock, sales, order advances and purchases)
// that go through the shared inventory coordinator or the command queue. It uses these members
// declared in other parts:
// suspend fun loadSnapshot(): AppSnapshot
// private fun payload(vararg fields: Pair<String, Any?>): JSONObject
// suspend fun command(kind: String, data: JSONObject, request: String? = null): String?
// private suspend fun inventoryWrite(block: suspend (String, String) -> String): String
// private suspend fun queuedCommand(kind: String, data: JSONObject, request: String? = null)
class CloudBusinessRepository(
    private val local: SqliteBusinessRepository,
    private val inventory: SharedInventoryCoordinator,
) : BusinessRepository {

    override suspend fun createBundle(draft: BundleDraft): String = inventoryWrite { workspace, actor ->
        inventory.bundle(workspace, actor, draft)
    }

    override suspend fun transform(input: TransformationInput) {
        inventoryWrite { workspace, actor ->
            val before = local.loadSnapshot()
            inventory.transform(workspace, actor, input, inventory.snapshot(workspace, actor, before))
            // The block must yield a String, so the item id is returned; transform discards it.
            input.itemId
        }
    }

    override suspend fun planIncoming(input: IncomingDraft) {
        queuedCommand(
            "incoming.plan",
            payload(
                "itemId" to input.itemId,
                "quantityMicro" to input.quantityMicro,
                "supplier" to input.supplier,
                "reference" to input.reference,
            ),
            input.requestId,
        )
    }

    /**
     * Unlike planIncoming, no request id is passed.
     */
    override suspend fun cancelIncoming(id: String) = queuedCommand("incoming.cancel", payload("id" to id))

    override suspend fun createSale(input: SaleInput): String {
        // The expected price is taken from the current snapshot; a line whose item is missing from
        // it sends a null expectedPrice.
        val prices = loadSnapshot().items.associateBy { it.id }
        val lines = JSONArray()
        input.lines.forEach { line ->
            lines.put(
                payload(
                    "itemId" to line.itemId,
                    "quantityMicro" to line.quantityMicro,
                    "expectedPrice" to prices[line.itemId]?.salePriceCents,
                ),
            )
        }
        val data = payload(
            "customerId" to input.customerId,
            "lines" to lines,
            "paymentMethod" to input.paymentMethod.name,
            "channel" to input.channel.name,
            "asOrder" to input.asOrder,
            "liquidationQuoteHash" to input.liquidationQuoteHash,
        )
        // A null result from the command throws IllegalArgumentException instead of returning an
        // empty id.
        return requireNotNull(command("sale.create", data))
    }

    override suspend fun advanceOrder(
        saleId: String,
        newStatus: OrderStatus,
        paymentMethodOnCompletion: PaymentMethod,
    ) {
        // The command's result is ignored here, so a null result does not fail the call.
        command(
            "order.advance",
            payload(
                "id" to saleId,
                "status" to newStatus.name,
                "method" to paymentMethodOnCompletion.name,
            ),
        )
    }

    override suspend fun createPurchase(input: PurchaseInput) {
        // The notes field carries the output of PurchaseCreditCodec.encode for the whole input,
        // not a plain note text.
        val storedNotes = PurchaseCreditCodec.encode(input)
        val supplierDraft = input.supplierDraft
        val lines = JSONArray()
        input.lines.forEach { line ->
            val tracking = JSONArray()
            // A tracking entry is added only for a non-blank lot code, so lines without one send
            // an empty tracking array rather than no field.
            if (line.lotCode.isNotBlank()) {
                // The quantity is sent as a three-decimal string, e.g. quantityMicro 2500 becomes
                // "2.500" and 40 becomes "0.040".
                tracking.put(
                    payload(
                        "quantity" to BigDecimal.valueOf(line.quantityMicro, 3).toPlainString(),
                        "lot_code" to line.lotCode,
                        "expires_on" to line.expiresOn,
                    ),
                )
            }
            lines.put(
                payload(
                    "itemId" to line.itemId,
                    "quantityMicro" to line.quantityMicro,
                    "unitCostCents" to line.unitCostCents,
                    "tracking" to tracking,
                ),
            )
        }
        queuedCommand(
            "purchase.create",
            payload(
                "supplierId" to input.supplierId,
                "supplierDraft" to supplierDraft?.let {
                    // Only the name and phone go out; with no draft the field is null.
                    payload("name" to it.name, "phone" to it.phone)
                },
                "saveSupplier" to input.saveSupplier,
                "documentType" to input.documentType.name,
                "documentNumber" to input.documentNumber,
                "lines" to lines,
                "paymentMethod" to input.paymentMethod.name,
                "notes" to storedNotes,
                "incomingId" to input.incomingId,
            ),
            input.requestId,
        )
    }

}
