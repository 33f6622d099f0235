/*
 * Holds the app's business data as one immutable value: organization, catalog, recipes, contacts,
 * sales, expenses, money owed, cash, purchases, inventory, team and ledger records, plus dashboard
 * metrics and inventory settings. Every field has a default, so a snapshot built with no arguments
 * is empty. As a data class, a changed state is made with copy, which returns a new instance and
 * leaves the original unchanged.
 */
package com.quameria.businessstarter.data

import com.quameria.businessstarter.inventory.IncomingRecord
import com.quameria.businessstarter.inventory.InventoryAccess
import com.quameria.businessstarter.inventory.InventoryNotice
import com.quameria.businessstarter.inventory.InventoryTaxonomy
import com.quameria.businessstarter.inventory.TransformationRecord
import com.quameria.businessstarter.shared.BusinessCapability

/**
 * cloudRevision defaults to -1L, and organization and cashSession default to null, so a snapshot
 * built from defaults carries these values. inventoryLedgerNextPage allows null values, so a key
 * mapped to null counts as present for containsKey, while an absent key does not.
 */
data class AppSnapshot(
    val cloudRevision: Long = -1L,
    val organization: OrganizationRecord? = null,
    val capabilities: Set<BusinessCapability> = emptySet(),
    val items: List<ItemRecord> = emptyList(),
    val recipes: List<RecipeComponentRecord> = emptyList(),
    val customers: List<CustomerRecord> = emptyList(),
    val suppliers: List<SupplierRecord> = emptyList(),
    val sales: List<SaleRecord> = emptyList(),
    val saleLines: List<SaleLineRecord> = emptyList(),
    val expenses: List<ExpenseRecord> = emptyList(),
    val receivables: List<ReceivableRecord> = emptyList(),
    val payables: List<PayableRecord> = emptyList(),
    val cashSession: CashSessionRecord? = null,
    val cashMovements: List<CashMovementRecord> = emptyList(),
    val purchases: List<PurchaseRecord> = emptyList(),
    val inventoryMovements: List<InventoryMovementRecord> = emptyList(),
    val dashboard: DashboardMetrics = DashboardMetrics(),
    val teamMembers: List<TeamMemberRecord> = emptyList(),
    val ledgerEntries: List<LedgerEntryRecord> = emptyList(),
    val incoming: List<IncomingRecord> = emptyList(),
    val transformations: List<TransformationRecord> = emptyList(),
    val inventoryAccess: InventoryAccess = InventoryAccess(),
    val inventoryNotices: List<InventoryNotice> = emptyList(),
    val inventoryTaxonomy: InventoryTaxonomy = InventoryTaxonomy(),
    val inventoryLedgerNextPage: Map<String, Int?> = emptyMap()
)
