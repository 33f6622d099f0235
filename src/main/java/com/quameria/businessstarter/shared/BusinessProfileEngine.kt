/*
 * Turns a sector, questionnaire answers and formal status into a blueprint. build starts from six
 * base capabilities and then applies independent rules, where usually either an answer or the
 * sector switches on a capability or suggested item type. summaryFor builds a short Spanish label.
 * Both collections are linked sets, so repeated additions are ignored and order follows the rules.
 */
package com.quameria.businessstarter.shared

object BusinessProfileEngine {
    fun build(
        sector: BusinessSector,
        answers: BusinessProfileAnswers,
        formalStatus: FormalStatus,
    ): BusinessBlueprint {
        // Every blueprint gets these six whatever the answers; later additions come after them.
        val capabilities = linkedSetOf(
            BusinessCapability.QUICK_SALES,
            BusinessCapability.CUSTOMERS,
            BusinessCapability.CASH,
            BusinessCapability.EXPENSES,
            BusinessCapability.ANALYTICS,
            BusinessCapability.WHATSAPP_READY,
        )
        val itemTypes = linkedSetOf<ItemType>()

        // Because tracksStock defaults to true, default answers enable INVENTORY in any sector.
        if (answers.tracksStock || sector in setOf(
                BusinessSector.RETAIL,
                BusinessSector.DISTRIBUTION,
                BusinessSector.FOOD_AND_BEVERAGE,
                BusinessSector.LIGHT_PRODUCTION,
            )
        ) {
            capabilities += BusinessCapability.INVENTORY
        }
        if (answers.preparesProducts || sector == BusinessSector.FOOD_AND_BEVERAGE) {
            capabilities += BusinessCapability.RECIPES
            itemTypes += ItemType.INPUT
            itemTypes += ItemType.PREPARED
        }
        // For food and beverage this overlaps the previous rule; re-added RECIPES and INPUT are
        // ignored, leaving INPUT, PREPARED and PRODUCED.
        if (sector == BusinessSector.LIGHT_PRODUCTION || sector == BusinessSector.FOOD_AND_BEVERAGE) {
            capabilities += BusinessCapability.PRODUCTION
            capabilities += BusinessCapability.RECIPES
            itemTypes += ItemType.INPUT
            itemTypes += ItemType.PRODUCED
        }
        if (answers.resellsProducts || sector in setOf(BusinessSector.RETAIL, BusinessSector.DISTRIBUTION)) {
            itemTypes += ItemType.MERCHANDISE
        }
        if (sector in setOf(BusinessSector.SERVICES, BusinessSector.WORKSHOP_REPAIR)) {
            itemTypes += ItemType.SERVICE
        }
        // Workshop repair suggests MERCHANDISE even when resellsProducts is false.
        if (sector == BusinessSector.WORKSHOP_REPAIR) {
            itemTypes += ItemType.MERCHANDISE
        }
        if (answers.takesOrders || sector == BusinessSector.FOOD_AND_BEVERAGE) {
            capabilities += BusinessCapability.ORDERS
        }
        if (answers.givesCredit) {
            capabilities += BusinessCapability.RECEIVABLES
        }
        if (answers.buysOnCredit) {
            capabilities += BusinessCapability.PAYABLES
        }
        // SUPPLIERS ignores the sector, so retail with tracksStock and buysOnCredit both false has
        // INVENTORY but no SUPPLIERS.
        if (answers.buysOnCredit || answers.tracksStock) {
            capabilities += BusinessCapability.SUPPLIERS
        }
        if (answers.hasEmployees) {
            capabilities += BusinessCapability.TEAM
        }
        if (formalStatus == FormalStatus.FORMAL) {
            capabilities += BusinessCapability.FISCAL_PROFILE
        }

        if (itemTypes.isEmpty()) {
            itemTypes += ItemType.SERVICE
        }

        return BusinessBlueprint(
            sector = sector,
            capabilities = capabilities,
            suggestedItemTypes = itemTypes,
            summary = summaryFor(sector, answers),
        )
    }

    /**
     * Sector label first, then one part per true answer: RETAIL with default answers gives
     * "comercio y reventa · reventa".
     */
    private fun summaryFor(sector: BusinessSector, answers: BusinessProfileAnswers): String {
        val parts = mutableListOf<String>()
        // The when has no else branch, so adding a sector fails to compile until it gets a label.
        parts += when (sector) {
            BusinessSector.FOOD_AND_BEVERAGE -> "comida y bebidas"
            BusinessSector.RETAIL -> "comercio y reventa"
            BusinessSector.SERVICES -> "servicios"
            BusinessSector.WORKSHOP_REPAIR -> "taller y reparación"
            BusinessSector.DISTRIBUTION -> "distribución"
            BusinessSector.LIGHT_PRODUCTION -> "producción ligera"
        }
        if (answers.preparesProducts) parts += "preparación propia"
        if (answers.resellsProducts) parts += "reventa"
        if (answers.givesCredit) parts += "crédito a clientes"
        if (answers.buysOnCredit) parts += "crédito de proveedores"
        if (answers.takesOrders) parts += "pedidos"
        return parts.joinToString(" · ")
    }
}
