/*
 * Unit tests for shared money and quantity arithmetic, for fiscal-profile validation, and for the
 * business blueprint built from sector, answers and formal status.
 */
package com.quameria.businessstarter.shared

import com.quameria.businessstarter.inventory.InventoryDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class SharedRulesTest {
    @Test
    fun moneyAndQuantityParseAndRoundHalfUp() {
        // 2.345 carries half a cent, which rounds up to 235.
        assertEquals(235L, InventoryDecimal.cents("2.345"))
        // Quantities keep three decimals, so 1.5 becomes 1500. A fourth decimal throws
        // ArithmeticException instead of being rounded.
        assertEquals(1500L, InventoryDecimal.micro("1.5"))
        assertThrows(ArithmeticException::class.java) { InventoryDecimal.micro("1.2345") }
        // Formatting reverses the scaling: 1250 cents print as "12.50", and 1500 quantity units as
        // "1.5" with trailing zeros dropped.
        assertEquals("12.50", InventoryDecimal.money(1250))
        assertEquals("1.5", InventoryDecimal.quantity(1500))
        // 1.25 units at 0.99 = 123.75 cents, rounded half up
        assertEquals(124L, QuantityMath.lineAmount(99, 1_250))
        // 1 and 500 thousandths make one half, which rounds up to 1 rather than down to 0.
        assertEquals(1L, QuantityMath.componentConsumption(1, 500))
        assertEquals(MoneyCents(350), MoneyCents(500) - MoneyCents(250) + MoneyCents(100))
        assertEquals(MoneyCents(1500), MoneyCents(500).timesWhole(3))
    }

    @Test
    fun formalProfileListsEveryMissingField() {
        val complete = FiscalProfile("Tienda S.A. de C.V.", "0614-010190-101-1", "123456-7", "47190", "Venta al por menor",
            "San Salvador", "San Salvador", "San Salvador Centro", "ventas@example.com", "2222-0000")
        assertTrue(FiscalValidation.validateFormal(complete).isEmpty())
        // A blank NIT counts as missing just like an empty email. One message comes back per
        // missing field, NIT first.
        val missing = FiscalValidation.validateFormal(complete.copy(nit = " ", email = ""))
        assertEquals(listOf("El NIT es obligatorio para una cuenta marcada como formal.", "El correo del negocio es obligatorio."), missing)
    }

    @Test
    fun blueprintFollowsSectorAndAnswers() {
        // Even without resale or stock tracking, a formal food business gets inventory, recipes,
        // production, orders and the fiscal profile, but not suppliers.
        val food = BusinessProfileEngine.build(BusinessSector.FOOD_AND_BEVERAGE, BusinessProfileAnswers(resellsProducts = false, tracksStock = false), FormalStatus.FORMAL)
        assertTrue(food.capabilities.containsAll(setOf(BusinessCapability.INVENTORY, BusinessCapability.RECIPES, BusinessCapability.PRODUCTION, BusinessCapability.ORDERS, BusinessCapability.FISCAL_PROFILE)))
        assertFalse(BusinessCapability.SUPPLIERS in food.capabilities)
        // The suggested item types are compared as an ordered list.
        assertEquals(listOf(ItemType.INPUT, ItemType.PREPARED, ItemType.PRODUCED), food.suggestedItemTypes.toList())
        assertEquals("comida y bebidas", food.summary)

        // An informal service business that gives credit and has employees gets receivables and
        // team, but neither inventory nor the fiscal profile. Its summary joins the sector and
        // credit with a middle dot.
        val services = BusinessProfileEngine.build(BusinessSector.SERVICES, BusinessProfileAnswers(resellsProducts = false, tracksStock = false, givesCredit = true, hasEmployees = true), FormalStatus.INFORMAL)
        assertEquals(setOf(ItemType.SERVICE), services.suggestedItemTypes)
        assertTrue(BusinessCapability.RECEIVABLES in services.capabilities && BusinessCapability.TEAM in services.capabilities)
        assertFalse(BusinessCapability.INVENTORY in services.capabilities || BusinessCapability.FISCAL_PROFILE in services.capabilities)
        assertEquals("servicios · crédito a clientes", services.summary)
    }
}
