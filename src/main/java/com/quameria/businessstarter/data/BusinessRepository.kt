/*
 * Defines the suspend operations the app uses to read and change business data, including catalog,
 * stock, purchases, sales, payments, cash sessions, expenses and setup. Most members are abstract.
 * A few have default bodies that either throw IllegalStateException through error or do nothing,
 * so an implementation must override those to support the feature.
 */
package com.quameria.businessstarter.data

import com.quameria.businessstarter.inventory.BundleDraft
import com.quameria.businessstarter.inventory.CatalogDraft
import com.quameria.businessstarter.inventory.IncomingDraft
import com.quameria.businessstarter.inventory.QuickAdjustment
import com.quameria.businessstarter.inventory.TransformationInput
import com.quameria.businessstarter.shared.FiscalProfile
import com.quameria.businessstarter.shared.OrderStatus
import com.quameria.businessstarter.shared.PaymentMethod
import org.json.JSONException

interface BusinessRepository {
    suspend fun seedDemoData()
    suspend fun loadSnapshot(): AppSnapshot
    suspend fun addItem(input: ItemInput)
    suspend fun addCustomer(name: String, phone: String?)
    suspend fun addSupplier(name: String, phone: String?)
    suspend fun addTeamMember(name: String, role: String)
    suspend fun createPurchase(input: PurchaseInput)
    suspend fun recordSupplierPayment(
        supplierId: String,
        amountCents: Long,
        method: PaymentMethod
    )
    suspend fun addExpense(
        description: String,
        category: String,
        amountCents: Long,
        paymentMethod: PaymentMethod
    )

    suspend fun openCashSession(openingCents: Long)
    suspend fun closeCashSession(countedCents: Long, note: String?)

    suspend fun createSale(input: SaleInput): String
    /**
     * Callers that leave out the method get CASH, so an implementation cannot tell an omitted
     * method from an explicit cash choice.
     */
    suspend fun advanceOrder(
        saleId: String,
        newStatus: OrderStatus,
        paymentMethodOnCompletion: PaymentMethod = PaymentMethod.CASH
    )

    suspend fun recordCustomerPayment(
        customerId: String,
        amountCents: Long,
        method: PaymentMethod
    )

    /**
     * Both bounds are epoch-style millisecond values, and the end is named exclusive.
     */
    suspend fun loadDashboard(fromMillis: Long, toExclusiveMillis: Long): DashboardReport
    suspend fun formalizeBusiness(profile: FiscalProfile?)
    /**
     * The default throws IllegalStateException with a Spanish message, so only overriding
     * implementations support adjustments.
     */
    suspend fun quickAdjustment(input: QuickAdjustment) {
        error("Los ajustes requieren el repositorio conectado.")
    }

    /**
     * The default loads a full snapshot on every call and returns the id of the first item whose
     * barcode matches, or null when none match. Duplicate barcodes resolve to the earliest item in
     * snapshot order.
     */
    suspend fun lookupInventoryBarcode(barcode: String): String? = loadSnapshot()
        .items
        .firstOrNull { it.details.barcode == barcode }
        ?.id

    /**
     * The default and the one below return Unit without doing anything.
     */
    suspend fun loadInventoryItem(id: String, page: Int = 1) = Unit
    suspend fun retryInventory(id: String) = Unit

    /**
     * The default throws without using version or requestId.
     */
    suspend fun deactivateItem(id: String, version: Long, reason: String, requestId: String) {
        error("La desactivación requiere conexión al dominio compartido.")
    }

    suspend fun attachInventoryPhoto(id: String, path: String, requestId: String) {
        error("La fotografía requiere el repositorio conectado.")
    }

    /** Crea un producto nuevo. */
    suspend fun createCatalog(draft: CatalogDraft): String

    /** Edita un producto existente. */
    suspend fun editCatalog(
        id: String,
        draft: CatalogDraft,
    )

    suspend fun planIncoming(input: IncomingDraft)

    suspend fun cancelIncoming(id: String)

    suspend fun createBundle(draft: BundleDraft): String

    /**
     * expectedRevision is null when the caller supplies no revision.
     */
    suspend fun saveRecipe(
        productId: String,
        components: List<RecipeComponentInput>,
        expectedRevision: Long? = null,
    )

    suspend fun produce(itemId: String, quantityMicro: Long)

    suspend fun transform(input: TransformationInput)

    @Throws(JSONException::class)
    suspend fun createBusiness(input: BusinessSetupInput)

    /** Enlaza el repositorio con el espacio de trabajo autenticado. */
    fun bindWorkspace(workspaceId: String?)
}
