package com.quameria.businessstarter.sync

import com.quameria.businessstarter.data.BusinessRepository
import com.quameria.businessstarter.inventory.TransformationInput
import com.quameria.businessstarter.shared.PaymentMethod
import org.json.JSONObject

// This file shows the last part of CloudBusinessRepository, which sends the
// business actions (expenses, contacts, payments, cash sessions, team members
// and production batches) to the cloud and handles the demo-data refusal.
// Members of the class used here, declared in other parts:
//   suspend fun loadSnapshot(): AppSnapshot
//   private fun payload(vararg fields: Pair<String, Any?>): JSONObject
//   private suspend fun command(action: String, body: JSONObject, extra: String? = null)
//   suspend fun transform(input: TransformationInput)
class CloudBusinessRepository : BusinessRepository {

    /**
     * The payment method is sent as its enum constant name, so renaming a PaymentMethod constant
     * changes the value the cloud receives. The payment calls below do the same.
     */
    override suspend fun addExpense(
        description: String,
        category: String,
        amountCents: Long,
        paymentMethod: PaymentMethod
    ) = command("expense.add", payload(
        "description" to description,
        "category" to category,
        "amountCents" to amountCents,
        "method" to paymentMethod.name
    ))

    override suspend fun addCustomer(name: String, phone: String) =
        command("customer.add", payload("name" to name, "phone" to phone))

    override suspend fun addSupplier(name: String, phone: String) =
        command("supplier.add", payload("name" to name, "phone" to phone))

    /**
     * Customer and supplier payments both send the counterpart under the key "id". Only the action
     * name tells them apart.
     */
    override suspend fun recordCustomerPayment(customerId: String, amountCents: Long, method: PaymentMethod) =
        command("customer.payment", payload(
            "id" to customerId, "amountCents" to amountCents, "method" to method.name
        ))

    override suspend fun recordSupplierPayment(supplierId: String, amountCents: Long, method: PaymentMethod) =
        command("supplier.payment", payload(
            "id" to supplierId, "amountCents" to amountCents, "method" to method.name
        ))

    override suspend fun openCashSession(openingCents: Long) =
        command("cash.open", payload("openingCents" to openingCents))

    override suspend fun closeCashSession(countedCents: Long, note: String?) {
        // The session id comes from a fresh snapshot taken before the command. With no open
        // session, sessionId is null.
        val sessionId = loadSnapshot().cashSession?.id
        command("cash.close", payload(
            "countedCents" to countedCents, "note" to note, "sessionId" to sessionId
        ))
    }

    // The fourth and the last three inputs keep their defaults.
    override suspend fun produce(itemId: String, quantityMicro: Long) =
        transform(TransformationInput(itemId, quantityMicro, quantityMicro, batchCode = "Lote ${System.currentTimeMillis()}"))

    override suspend fun addTeamMember(name: String, role: String) =
        command("team.record", payload("name" to name, "role" to role))

    /**
     * This always throws IllegalStateException, so demo data is never seeded into a cloud-backed
     * business.
     */
    override suspend fun seedDemoData() = error(
        "Los datos de ejemplo no se cargan en un negocio conectado a la nube."
    )
}
