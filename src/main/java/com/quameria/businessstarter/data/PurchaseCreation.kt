/*
 * Records a purchase document in a single SQLite transaction. It validates the input, optionally
 * receives stock against an open incoming entry, and resolves or creates the supplier. It then
 * rejects a document number already registered for that supplier. Next it writes the purchase
 * header and its lines with stock credits, and either a payable or a payment. Ledger, audit and
 * outbox rows follow, and the request id is stored with a fingerprint of the input so a repeat of
 * it is recognized. Every repository helper receives the same open database, so any require, check
 * or error thrown inside rolls back all of these writes together.
 */
package com.quameria.businessstarter.data

import android.content.ContentValues
import com.quameria.businessstarter.inventory.InventoryMath
import com.quameria.businessstarter.shared.ItemType
import com.quameria.businessstarter.shared.PaymentMethod

/**
 * Holds the repository and one input; invoke performs the whole write for that input.
 */
internal class PurchaseCreation(
    private val repository: SqliteBusinessRepository,
    private val input: PurchaseInput
) {
    suspend operator fun invoke() {
        // Encoding runs before any check or transaction, so an exception from the codec leaves the
        // database untouched.
        val notesForStorage = PurchaseCreditCodec.encode(input)
        require(input.lines.isNotEmpty()) { "Agrega al menos un artículo a la compra." }
        // Document numbers may be up to 180 characters and notes up to 4,000, but the message only
        // mentions the document number.
        require(input.documentNumber.isNotBlank() && input.documentNumber.length <= 180 && input.notes.length <= 4_000) {
            "Ingresa el número o referencia del documento de compra."
        }
        val db = repository.helper.writableDatabase
        db.beginTransaction()
        try {
            with(db) {
                val org = repository.requireOrganization(this)
                // The fingerprint is derived from input.toString(), so requestSeen can tell a
                // replay of this request id apart from a different input reusing it.
                val fingerprint = repository.fingerprint(input.toString())
                // A request already handled still commits, without writing anything new.
                if (repository.requestSeen(this, org.id, input.requestId, fingerprint)) return@with
                // Two lines for the same itemId are rejected rather than merged.
                require(input.lines.distinctBy { it.itemId }.size == input.lines.size) {
                    "Unificá los artículos repetidos en la compra."
                }
                // Receiving an incoming entry needs exactly one line for the same item, no larger
                // than what is pending. For example, with 5,000,000 pending, a line of 3,000,000
                // passes and 6,000,000 fails. The received counter is raised before the purchase
                // rows exist, and a later failure rolls this back.
                input.incomingId?.let { incomingId ->
                    val incoming = repository.readIncoming(this, org.id).firstOrNull { it.id == incomingId }
                        ?: error("La llegada ya está cerrada o no existe.")
                    val line = input.lines.singleOrNull()
                        ?: error("Recibí una llegada por comprobante.")
                    require(line.itemId == incoming.itemId && line.quantityMicro <= incoming.pendingMicro) {
                        "La recepción supera el pendiente o pertenece a otro artículo."
                    }
                    execSQL(
                        "UPDATE incoming_stock SET received_micro=received_micro+? WHERE organization_id=? AND id=?",
                        arrayOf<Any>(line.quantityMicro, org.id, incomingId)
                    )
                }
                var supplierId = input.supplierId
                var supplierName = ""
                var supplierPhone = ""
                // A saved supplier is used when an id is given. Otherwise a draft supplies the
                // name and phone. The draft becomes a supplier row only when asked to save it or
                // when paying on credit; otherwise the purchase keeps the name with a null
                // supplier_id.
                if (!supplierId.isNullOrBlank()) {
                    val supplier = repository.readSuppliers(this, org.id).firstOrNull { it.id == supplierId }
                        ?: error("Proveedor no encontrado.")
                    supplierName = supplier.name
                    supplierPhone = supplier.phone
                } else input.supplierDraft?.let { draft ->
                    supplierName = draft.name.trim()
                    supplierPhone = draft.phone.trim()
                    require(supplierName.isNotBlank()) { "Escribe el nombre del proveedor." }
                    if (input.saveSupplier || input.paymentMethod == PaymentMethod.CREDIT) {
                        val newSupplierId = repository.id()
                        supplierId = newSupplierId
                        val t = repository.now()
                        insertOrThrow("suppliers", null, ContentValues().apply {
                            put("id", newSupplierId)
                            put("organization_id", org.id)
                            put("name", supplierName)
                            put("phone", supplierPhone)
                            put("created_at", t)
                        })
                        repository.audit(this, org.id, "SUPPLIER_CREATED", newSupplierId, "$supplierName · creado desde compra")
                        repository.outbox(this, org.id, "supplier", newSupplierId, "UPSERT")
                    }
                }
                // With a draft, credit always creates a supplier above, so this fails only for
                // credit with neither an id nor a draft.
                require(input.paymentMethod != PaymentMethod.CREDIT || !supplierId.isNullOrBlank()) {
                    "Una compra al crédito debe quedar vinculada a un proveedor guardado."
                }
                val purchaseId = repository.id()
                // These checks run after a draft supplier may already have been inserted; a
                // failure here rolls that insert back too.
                require(input.lines.size <= 100) { "La compra admite hasta 100 renglones." }
                // Quantities must lie in 1..1,000,000,000,000 micro units and costs in
                // 0..1,000,000,000 cents. The loop below repeats the same check per line.
                require(input.lines.all { it.quantityMicro in 1..1_000_000_000_000 && it.unitCostCents in 0..1_000_000_000 }) {
                    "Cantidad o costo inválido."
                }
                require(supplierName.isNotBlank()) { "Identificá al proveedor del documento de entrada." }
                // The match ignores case and surrounding spaces and is scoped per organization and
                // document type, so " f-001 " and "F-001" from the same supplier name count as the
                // same document.
                val duplicate = repository.longQuery(
                    this,
                    "SELECT COUNT(*) FROM purchases WHERE organization_id=? AND document_type=? AND lower(trim(document_number))=lower(trim(?)) AND lower(trim(supplier_name))=lower(trim(?))",
                    arrayOf(org.id, input.documentType.name, input.documentNumber, supplierName)
                )
                check(duplicate == 0L) { "Este documento ya fue registrado para ese proveedor. Revisá Compras o Kardex antes de ingresar otra recepción." }
                // addExact throws ArithmeticException on Long overflow, which aborts the
                // transaction instead of storing a wrapped total.
                val totalCents = input.lines.fold(0L) { total, line ->
                    Math.addExact(total, InventoryMath.amount(line.unitCostCents, line.quantityMicro))
                }
                insertOrThrow("purchases", null, ContentValues().apply {
                    put("id", purchaseId)
                    put("organization_id", org.id)
                    put("supplier_id", supplierId)
                    put("supplier_name", supplierName)
                    put("supplier_phone", supplierPhone)
                    put("document_type", input.documentType.name)
                    // Only the stored number is trimmed; the ledger, audit and cash descriptions
                    // below use it as entered.
                    put("document_number", input.documentNumber.trim())
                    put("notes", notesForStorage)
                    put("total_cents", totalCents)
                    put("payment_method", input.paymentMethod.name)
                    put("created_at", repository.now())
                })
                input.lines.forEach { line ->
                    require(line.quantityMicro in 1..1_000_000_000_000 && line.unitCostCents in 0..1_000_000_000) { "Cantidad/costo inválido." }
                    val item = repository.requireItem(this, org.id, line.itemId)
                    // Items that are untracked, of type PRODUCED or bundles cannot be stocked by
                    // purchase.
                    require(item.trackStock && item.type != ItemType.PRODUCED && !item.details.isBundle) {
                        "${item.name} no recibe existencia mediante compra."
                    }
                    insertOrThrow("purchase_lines", null, ContentValues().apply {
                        put("id", repository.id())
                        put("organization_id", org.id)
                        put("purchase_id", purchaseId)
                        put("item_id", item.id)
                        put("quantity_micro", line.quantityMicro)
                        put("unit_cost_cents", line.unitCostCents)
                    })
                    // Each line's stock credit gets the same InventoryMath.amount that was added
                    // into totalCents.
                    repository.creditStock(
                        this,
                        org.id,
                        item.id,
                        line.quantityMicro,
                        InventoryMath.amount(line.unitCostCents, line.quantityMicro),
                        "PURCHASE",
                        purchaseId
                    )
                }
                // On credit, the whole total becomes a payable whose outstanding amount starts
                // equal to the original. Any other method records a payment instead, and only CASH
                // also moves money out of the cash box.
                if (input.paymentMethod == PaymentMethod.CREDIT) {
                    val payableSupplierId = requireNotNull(supplierId)
                    insertOrThrow("payables", null, ContentValues().apply {
                        put("id", repository.id())
                        put("organization_id", org.id)
                        put("supplier_id", payableSupplierId)
                        put("reference_id", purchaseId)
                        put("original_cents", totalCents)
                        put("outstanding_cents", totalCents)
                        put("created_at", repository.now())
                    })
                } else {
                    repository.insertPayment(this, org.id, purchaseId, "PURCHASE", totalCents, input.paymentMethod, false)
                    if (input.paymentMethod == PaymentMethod.CASH) {
                        repository.cashMovement(this, org.id, -totalCents, "PURCHASE", purchaseId, "Compra ${input.documentNumber} pagada en efectivo")
                    }
                }
                repository.ledger(this, org.id, "PURCHASE", totalCents, purchaseId, "${input.documentType.name} ${input.documentNumber} · $supplierName")
                repository.audit(this, org.id, "PURCHASE_CREATED", purchaseId, "${input.documentType.name} ${input.documentNumber} · ${repository.money(totalCents)}")
                repository.outbox(this, org.id, "purchase", purchaseId, "UPSERT")
                // The request is marked inside the same transaction, so it counts as seen only if
                // every write above commits.
                repository.markRequest(this, org.id, input.requestId, fingerprint)
            }
            // This line is also reached through the early return@with for a request already seen,
            // so such a replay commits without writing.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}
